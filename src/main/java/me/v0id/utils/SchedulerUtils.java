package me.v0id.utils;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Utility class for scheduling tasks that works on both Paper and Folia.
 */
public class SchedulerUtils {
    
    /**
     * Wrapper for task results that works across Paper and Folia.
     */
    public static class TaskWrapper {
        /**
         * Holds a Folia ScheduledTask, a BukkitTask or an integer task id, depending on the
         * platform.
         */
        private final Object taskObject;
        
        public TaskWrapper(Object taskObject) {
            this.taskObject = taskObject;
        }
        
        /**
         * Cancels the task.
         */
        public void cancel() {
            if (taskObject == null) return;
            // The platform flag decides which cast is tried, and a type that does not match is
            // ignored without error.
            if (IS_FOLIA) {
                if (taskObject instanceof ScheduledTask) {
                    ((ScheduledTask) taskObject).cancel();
                }
            } else {
                if (taskObject instanceof BukkitTask) {
                    ((BukkitTask) taskObject).cancel();
                } else if (taskObject instanceof Integer) {
                    Bukkit.getScheduler().cancelTask((Integer) taskObject);
                }
            }
        }
    }
    
    /**
     * The platform is detected once when the class loads, and every method branches on it.
     */
    private static final boolean IS_FOLIA = VersionUtils.isFolia();
    
    /**
     * Schedules a repeating task.
     * 
     * @param plugin The plugin to own the task
     * @param runnable The task to run
     * @param delayTicks Initial delay in ticks
     * @param periodTicks Period between runs in ticks
     * @return TaskWrapper that can be used to cancel the task
     */
    public static TaskWrapper runTimer(JavaPlugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        if (IS_FOLIA) {
            // Folia uses GlobalRegionScheduler, which takes ticks as well
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, 
                t -> runnable.run(), 
                delayTicks, 
                periodTicks
            );
            return new TaskWrapper(task);
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
            return new TaskWrapper(task);
        }
    }
    
    /**
     * Schedules a delayed task.
     * 
     * @param plugin The plugin to own the task
     * @param runnable The task to run
     * @param delayTicks Delay in ticks
     * @return TaskWrapper that can be used to cancel the task
     */
    public static TaskWrapper runLater(JavaPlugin plugin, Runnable runnable, long delayTicks) {
        if (IS_FOLIA) {
            // The global region scheduler takes its delay in ticks too.
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().runDelayed(
                plugin, 
                t -> runnable.run(), 
                delayTicks
            );
            return new TaskWrapper(task);
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return new TaskWrapper(task);
        }
    }
    
    /**
     * Schedules a task to run once.
     * 
     * @param plugin The plugin to own the task
     * @param runnable The task to run
     * @return TaskWrapper that can be used to cancel the task
     */
    public static TaskWrapper runTask(JavaPlugin plugin, Runnable runnable) {
        if (IS_FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().run(plugin, t -> runnable.run());
            return new TaskWrapper(task);
        } else {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return new TaskWrapper(task);
        }
    }
    
    /**
     * Schedules a task on the region where the location is located.
     * This is especially important for Folia where operations must run on the right thread.
     * 
     * @param plugin The plugin to own the task
     * @param location The location to get the region for
     * @param task The task to run
     */
    public static void runRegion(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task) {
        if (IS_FOLIA) {
            // Runs on the thread that owns that region on Folia. Elsewhere the task runs on the
            // main thread with a null task argument, so it must allow null.
            Bukkit.getRegionScheduler().run(plugin, location, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> task.accept(null));
        }
    }
    
    /**
     * Schedules a task on the region where the entity is located.
     * This is especially important for Folia where operations must run on the right thread.
     * 
     * @param plugin The plugin to own the task
     * @param entity The entity to get the region for
     * @param task The task to run
     */
    public static void runRegion(JavaPlugin plugin, Entity entity, Runnable task) {
        if (IS_FOLIA) {
            // The null retired callback means the task is dropped without notice if the entity is
            // removed first.
            entity.getScheduler().run(plugin, t -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
    
    /**
     * Schedules an async task.
     * 
     * @param plugin The plugin to own the task
     * @param runnable The task to run
     * @return TaskWrapper that can be used to cancel the task
     */
    public static TaskWrapper runAsync(JavaPlugin plugin, Runnable runnable) {
        if (IS_FOLIA) {
            // Starts right away on Folia's async scheduler and never runs on the main or region
            // threads.
            ScheduledTask task = Bukkit.getAsyncScheduler().runNow(plugin, t -> runnable.run());
            return new TaskWrapper(task);
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
            return new TaskWrapper(task);
        }
    }
}
