// Stand-in for Paper's org.bukkit.event.Listener, written for this project.
package org.bukkit.event;

public interface Listener {
}
