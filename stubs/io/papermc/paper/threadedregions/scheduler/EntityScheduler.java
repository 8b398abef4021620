// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (Folia), written for this project.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Returns null when the entity was removed. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
