// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/**
 * The server's main thread. It runs queued jobs and, in real-time mode, a tick every 50 ms; in manual
 * mode (tests) ticks happen only when asked for.
 */
final class ServerThread extends Thread {
    private static final long TICK_NANOS = 50_000_000L;

    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final LongConsumer tick;
    private volatile boolean running = true;
    private volatile boolean realtime;
    private long currentTick;

    ServerThread(LongConsumer tick, boolean realtime) {
        super("Server thread");
        this.tick = tick;
        this.realtime = realtime;
        setDaemon(true);
    }

    long currentTick() {
        return currentTick;
    }

    void setRealtime(boolean realtime) {
        this.realtime = realtime;
        jobs.add(() -> { });
    }

    @Override
    public void run() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                Runnable job;
                if (realtime) {
                    long wait = next - System.nanoTime();
                    if (wait <= 0) {
                        doTick();
                        next += TICK_NANOS;
                        if (System.nanoTime() - next > 20 * TICK_NANOS) {
                            next = System.nanoTime() + TICK_NANOS;
                        }
                        continue;
                    }
                    job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                } else {
                    // In manual mode the thread only waits for jobs and never ticks on its own,
                    // unlike a real Paper server, whose main thread keeps ticking about every 50
                    // ms. Here ticks come only from doTick calls.
                    job = jobs.take();
                    next = System.nanoTime() + TICK_NANOS;
                }
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException e) {
                if (!running) {
                    break;
                }
            } catch (Throwable t) {
                PaperServer.LOG.log(java.util.logging.Level.SEVERE, "Uncaught exception on the main thread", t);
            }
        }
    }

    void doTick() {
        currentTick++;
        tick.accept(currentTick);
    }

    /** Runs on the main thread and waits for the result; exceptions come back to the caller. */
    <T> T call(Callable<T> work) {
        if (Thread.currentThread() == this) {
            try {
                return work.call();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running || !isAlive()) {
            throw new IllegalStateException("The server thread is not running");
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        }
    }

    /** Queues a job for the main thread without waiting. */
    void post(Runnable job) {
        jobs.add(job);
    }

    void shutdown() {
        running = false;
        interrupt();
    }
}
