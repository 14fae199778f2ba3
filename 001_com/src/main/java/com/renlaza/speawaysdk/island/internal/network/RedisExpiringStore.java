/*
 * The expiring store of a network, in Redis: SET with PX for the expiry, GET, GETDEL for an atomic
 * take and DEL. The blocking calls run on the given executor.
 */
package com.renlaza.speawaysdk.island.internal.network;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.SetParams;

public final class RedisExpiringStore implements ExpiringStore {

    private final JedisPooled redis;
    private final Executor executor;

    public RedisExpiringStore(@NotNull JedisPooled redis, @NotNull Executor executor) {
        this.redis = redis;
        this.executor = executor;
    }

    @Override
    public @NotNull CompletableFuture<Optional<String>> get(@NotNull String key) {
        return CompletableFuture.supplyAsync(() -> Optional.ofNullable(redis.get(key)), executor);
    }

    @Override
    public @NotNull CompletableFuture<Void> put(@NotNull String key, @NotNull String value, @NotNull Duration ttl) {
        return CompletableFuture.runAsync(() -> redis.set(key, value, SetParams.setParams().px(ttl.toMillis())), executor);
    }

    @Override
    public @NotNull CompletableFuture<Optional<String>> take(@NotNull String key) {
        return CompletableFuture.supplyAsync(() -> Optional.ofNullable(redis.getDel(key)), executor);
    }

    @Override
    public @NotNull CompletableFuture<Void> delete(@NotNull String key) {
        return CompletableFuture.runAsync(() -> redis.del(key), executor);
    }
}
