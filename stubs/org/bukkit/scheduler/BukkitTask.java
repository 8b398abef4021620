// Stand-in for Paper's org.bukkit.scheduler.BukkitTask, written for this project.
package org.bukkit.scheduler;

/**
 * Lacks Bukkit's getOwner and isSync.
 */
public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
