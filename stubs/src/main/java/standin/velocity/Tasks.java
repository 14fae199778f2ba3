// Stand-in host runtime (not a real API): the Velocity stand-in's scheduler; delayed tasks on a ScheduledExecutorService.
package standin.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Tasks implements Scheduler {
    private static final Logger LOG = Logger.getLogger("Velocity");
    private final AtomicInteger threads = new AtomicInteger();
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "Velocity Task Scheduler #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /** Tasks scheduled and neither run nor cancelled yet. */
    private final Set<Task> waiting = ConcurrentHashMap.newKeySet();

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        // Only a delay can be set on this builder, so a task runs at most once; Velocity's
        // TaskBuilder can also repeat a task at a fixed interval.
        return new TaskBuilder() {
            private long delayNanos;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayNanos = unit.toNanos(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                return new Task(plugin, task, delayNanos);
            }
        };
    }

    private final class Task implements ScheduledTask, Runnable {
        private final Object plugin;
        private final Runnable body;
        private final long due;
        private volatile Future<?> future;

        Task(Object plugin, Runnable body, long delayNanos) {
            this.plugin = plugin;
            this.body = body;
            this.due = System.nanoTime() + delayNanos;
            waiting.add(this);
            try {
                future = executor.schedule(this, delayNanos, TimeUnit.NANOSECONDS);
            } catch (RejectedExecutionException stopped) {
                waiting.remove(this);
            }
        }

        @Override
        public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Task of " + plugin.getClass().getName() + " failed", t);
            } finally {
                waiting.remove(this);
            }
        }

        @Override
        public void cancel() {
            Future<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
            waiting.remove(this);
        }
    }

    /** Whether a task is due (delay elapsed) or running. */
    boolean busy() {
        long now = System.nanoTime();
        return waiting.stream().anyMatch(t -> t.due - now <= 0);
    }

    void shutdown() {
        executor.shutdownNow();
        waiting.clear();
    }
}
