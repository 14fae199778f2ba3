/*
 * Serialises island operations across servers in two stages: the local per-island chain first
 * orders callers inside this JVM, and then each one takes a Redis key lease before running.
 * Acquisition polls Redis with SET NX PX on one daemon scheduler thread until it succeeds or the
 * deadline passes. Each acquisition stores a random token, and release deletes the key only while
 * it still holds that token. shutdown stops the poller.
 */
package com.renlaza.speawaysdk.island.internal.network;

import com.renlaza.speawaysdk.island.api.IslandOperationException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.SetParams;

public final class RedisIslandLocks implements IslandLocks {
    /**
     * Compare-and-delete runs atomically inside Redis, so a lease that has expired and been taken
     * by another server is never deleted by the old holder.
     */
    private static final String RELEASE = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
    private static final long RETRY_MILLIS = 50L;
    // Auto-expiring lease: if the holding server crashes mid-operation, the lock
    // frees itself instead of wedging the island (and every server) forever.
    private static final long LEASE_MILLIS = 60_000L;

    private final JedisPooled redis;
    private final long timeoutMillis;
    private final LocalIslandLocks local = new LocalIslandLocks();
    // Single daemon poller for the retry loop — waiting contenders schedule a
    // wake-up instead of each blocking a shared worker thread.
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RenlazaSDK-Islands-Lock");
        thread.setDaemon(true);
        return thread;
    });

    public RedisIslandLocks(@NotNull JedisPooled redis, long timeoutMillis) {
        this.redis = redis;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public @NotNull <T> CompletableFuture<T> withLock(@NotNull UUID islandId, @NotNull Supplier<CompletableFuture<T>> operation) {
        return local.withLock(islandId, () -> {
            String key = "renlaza:islands:lock:" + islandId;
            String token = UUID.randomUUID().toString();
            // The deadline is set only once the local turn begins, so time spent queued behind
            // local operations does not count toward the timeout. For example, with a
            // timeoutMillis of 5000 there are about 100 attempts spaced 50 ms apart, fewer if
            // Redis calls are slow.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // The release runs on success, on failure, and even when the lease was never acquired.
            // In that last case the key holds another token or is missing, so the script deletes
            // nothing.
            return acquire(key, token, deadline)
                    .thenCompose(ignored -> LocalIslandLocks.run(operation))
                    .whenComplete((value, error) -> release(key, token));
        });
    }

    private CompletableFuture<Void> acquire(String key, String token, long deadline) {
        CompletableFuture<Void> acquired = new CompletableFuture<>();
        attempt(key, token, deadline, acquired);
        return acquired;
    }

    private void attempt(String key, String token, long deadline, CompletableFuture<Void> acquired) {
        // Each attempt's blocking Redis call runs on the scheduler thread rather than on the
        // caller's thread.
        scheduler.execute(() -> {
            try {
                // NX sets the key only if it is absent, and PX gives it the 60-second lease. Redis
                // replies OK only when the set happened.
                if ("OK".equals(redis.set(key, token, SetParams.setParams().nx().px(LEASE_MILLIS)))) {
                    acquired.complete(null);
                } else if (System.currentTimeMillis() >= deadline) {
                    acquired.completeExceptionally(new IslandOperationException(IslandOperationException.Reason.LOCKED));
                } else {
                    // Retries are scheduled instead of looping, so the single thread can serve
                    // attempts for other islands in between.
                    scheduler.schedule(() -> attempt(key, token, deadline, acquired), RETRY_MILLIS, TimeUnit.MILLISECONDS);
                }
            } catch (RuntimeException exception) {
                // A Redis error fails the acquisition at once, with no retry.
                acquired.completeExceptionally(exception);
            }
        });
    }

    private void release(String key, String token) {
        try {
            redis.eval(RELEASE, List.of(key), List.of(token));
        } catch (RuntimeException ignored) {
            // The lease expires on its own; never let an error mask the result.
        }
    }

    @Override
    public void shutdown() {
        // Retries that are already scheduled are dropped without running.
        scheduler.shutdownNow();
    }
}
