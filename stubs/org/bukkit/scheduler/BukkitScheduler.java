// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler, written for this project. Delays are in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Declares only a few of Bukkit's scheduler methods.
 */
public interface BukkitScheduler {
    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    /** Runs off the main thread, right away. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    void cancelTask(int taskId);
}
