// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bukkit's scheduler: a task's next run is the current tick plus its delay and it runs at the first
 * tick at or after that (so delay 0 and 1 both run at the next tick); timers repeat every period
 * (at least 1). Sync tasks run on the main thread, async ones on worker threads. Any thread may
 * schedule or cancel.
 */
public final class PaperScheduler implements BukkitScheduler {
    private final PaperServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final List<Task> pending = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> running = new ArrayList<>();
    private boolean inHeartbeat;

    PaperScheduler(PaperServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin owner;
        final Object body;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Object body, boolean sync, long delay, long period) {
            this.id = ids.incrementAndGet();
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.nextRun = server.currentTick() + Math.max(0, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelTask(id);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            try {
                if (body instanceof Runnable r) {
                    r.run();
                } else {
                    ((Consumer<? super BukkitTask>) body).accept(this);
                }
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getName() + " generated an exception while executing task " + id, t);
            }
        }
    }

    private Task schedule(Plugin plugin, Object body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, sync, delay, period);
        synchronized (this) {
            if (inHeartbeat) pending.add(task);
            else queue.add(task);
        }
        return task;
    }

    /** Runs the tasks due at this tick; called on the main thread. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            queue.addAll(pending);
            pending.clear();
            while (!queue.isEmpty() && queue.peek().nextRun <= tick) {
                due.add(queue.poll());
            }
            inHeartbeat = true;
        }
        try {
            for (Task task : due) {
                if (task.cancelled) continue;
                if (task.sync) {
                    synchronized (this) { running.add(task); }
                    try {
                        task.run();
                    } finally {
                        synchronized (this) { running.remove(task); }
                    }
                } else {
                    async.execute(() -> {
                        synchronized (PaperScheduler.this) { running.add(task); }
                        try {
                            task.run();
                        } finally {
                            synchronized (PaperScheduler.this) { running.remove(task); }
                        }
                    });
                }
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = tick + task.period;
                    synchronized (this) { pending.add(task); }
                } else {
                    task.cancelled = task.cancelled || task.period <= 0;
                }
            }
        } finally {
            synchronized (this) { inHeartbeat = false; queue.addAll(pending); pending.clear(); }
        }
    }

    /**
     * Any period of zero or less becomes 1 here, so the task repeats every tick. CraftBukkit turns
     * only 0 into 1, and a negative period makes the task run once.
     */
    private static long period(long period) {
        return period <= 0 ? 1 : period;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    @Override public void runTask(Plugin plugin, Consumer<? super BukkitTask> task) { schedule(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    @Override public void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task) { schedule(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    @Override public void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay) { schedule(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, period(period)); }
    @Override public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) { schedule(plugin, task, true, delay, period(period)); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, period(period)); }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return runTaskLater(plugin, task, delay).getTaskId(); }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return runTask(plugin, task).getTaskId(); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        runTask(plugin, () -> {
            try {
                future.complete(task.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : queue) if (t.id == taskId) t.cancelled = true;
        for (Task t : pending) if (t.id == taskId) t.cancelled = true;
        for (Task t : running) if (t.id == taskId) t.cancelled = true;
        queue.removeIf(t -> t.id == taskId);
        pending.removeIf(t -> t.id == taskId);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : queue) if (t.owner.equals(plugin)) t.cancelled = true;
        for (Task t : pending) if (t.owner.equals(plugin)) t.cancelled = true;
        for (Task t : running) if (t.owner.equals(plugin)) t.cancelled = true;
        queue.removeIf(t -> t.owner.equals(plugin));
        pending.removeIf(t -> t.owner.equals(plugin));
    }

    @Override
    public synchronized boolean isCurrentlyRunning(int taskId) {
        return running.stream().anyMatch(t -> t.id == taskId);
    }

    @Override
    public synchronized boolean isQueued(int taskId) {
        return queue.stream().anyMatch(t -> t.id == taskId) || pending.stream().anyMatch(t -> t.id == taskId);
    }

    @Override
    public synchronized List<BukkitTask> getPendingTasks() {
        List<BukkitTask> out = new ArrayList<>(queue);
        out.addAll(pending);
        return out;
    }

    void shutdown() {
        async.shutdownNow();
    }
}
