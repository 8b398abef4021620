// Stand-in for Paper's org.bukkit.plugin.PluginManager, written for this project.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plugin with this name, or null. */
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    /** Calls the handlers of the event's class and superclasses, LOWEST to MONITOR. */
    void callEvent(Event event);
    /** Registers the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);
}
