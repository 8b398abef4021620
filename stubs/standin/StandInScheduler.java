// Stand-in for Paper's scheduler, written for this project: sync tasks run when the tick clock reaches them, async ones on a pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A task scheduled on tick t with delay d runs on tick t + max(d, 1); timers then every max(period, 1) ticks.
 * Tasks run in order of due tick, then of scheduling.
 */
final class StandInScheduler implements BukkitScheduler {
    private static final long ASYNC_WAIT_MS = 60_000;

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> sync = new ArrayList<>();
    private long currentTick;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn Async Worker");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger asyncRunning = new AtomicInteger();

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                sync.remove(this);
            }
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // A disabled plugin gets an IllegalStateException here; Paper throws
        // IllegalPluginAccessException with this message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, runnable, period);
        synchronized (this) {
            task.nextRun = currentTick + Math.max(delay, 1);
            sync.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period == 0 ? 1 : period < 0 ? -1 : period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, runnable, -1);
        asyncRunning.incrementAndGet();
        pool.execute(() -> {
            try {
                if (!task.cancelled) task.run();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return task;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        // Only sync tasks are searched, so an async task's id is not found and that task still
        // runs; Paper cancels a pending async task by id as well. Calling cancel() on the async
        // task itself does stop it if it has not started.
        sync.removeIf(t -> {
            if (t.id != taskId) return false;
            t.cancelled = true;
            return true;
        });
    }

    void shutdown() {
        pool.shutdown();
    }

    synchronized void cancelAll() {
        sync.forEach(t -> t.cancelled = true);
        sync.clear();
    }

    /** One tick: runs the sync tasks due by now that were scheduled before this tick began. */
    void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            for (Task t : sync) if (t.nextRun <= now) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            t.run();
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) t.nextRun = now + t.period;
                else sync.remove(t);
            }
        }
    }

    /**
     * Waits until no async task runs, the common ForkJoinPool is quiet and no thread runs a CompletableFuture
     * task (with few cores CompletableFuture starts a thread per task instead of using the common pool).
     */
    void awaitAsync() {
        long deadline = System.currentTimeMillis() + ASYNC_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            boolean idle = asyncRunning.get() == 0;
            idle &= ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.MILLISECONDS);
            idle &= !futureThreadRunning();
            if (idle && asyncRunning.get() == 0) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        server.getLogger().warning("Async work still running after " + ASYNC_WAIT_MS / 1000 + " s");
    }

    private static boolean futureThreadRunning() {
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            if (thread == Thread.currentThread() || !thread.isAlive()) continue;
            if (stack.length == 0 && thread.getName().matches("Thread-\\d+")) return true;
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("java.util.concurrent.CompletableFuture$")
                        && frame.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }
}
