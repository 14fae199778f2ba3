/*
 * Implements the state store over a single pooled Jedis client, turning objects into JSON with
 * Gson on write and back into the requested class on read. Every timed write goes through
 * toMillis, so expiries are always sent in milliseconds and are never below one.
 */
package com.renlaza.speawaysdk.state.impl;

import com.google.gson.Gson;
import com.renlaza.speawaysdk.state.RedisStateStore;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.SetParams;

import sdk.SDK;

/**
 * Simple Jedis-backed implementation of {@link RedisStateStore}.
 */
public final class JedisRedisStateStore implements RedisStateStore {

    private static final Logger LOGGER = Logger.getLogger(JedisRedisStateStore.class.getName());

    /**
     * One pooled client is shared by all calls, so methods can be used from several threads
     * without holding a connection themselves.
     */
    private final JedisPooled jedis;
    private final Gson gson;

    public JedisRedisStateStore(String redisUrl) {
        this(redisUrl, new Gson(), 1541247855);
    }

    // The int argument is not used by this store.
    public JedisRedisStateStore(String redisUrl, Gson gson, int reserved) {
        // URI.create throws IllegalArgumentException for a malformed URL, so a bad address fails
        // at construction rather than on first use.
        this.jedis = new JedisPooled(URI.create(redisUrl));
        this.gson = gson;
    }

    @Override
    public <T> void set(String key, T value, Duration ttl) {
        // The JSON and its expiry go in one SET command, so the key never exists without a TTL.
        jedis.set(key, gson.toJson(value), SetParams.setParams().px(toMillis(ttl)));
    }

    @Override
    public <T> Optional<T> get(String key, Class<T> type) {
        String json = jedis.get(key);
        if (json == null) {
            return Optional.empty();
        }
        // Gson returns null for the stored text "null", which becomes an empty Optional, and any
        // parse or type failure is logged and also yields empty instead of propagating.
        try {
            return Optional.ofNullable(gson.fromJson(json, type));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to deserialize Redis state for key: " + key, e);
            return Optional.empty();
        }
    }

    @Override
    public boolean setIfAbsent(String key, String value, Duration ttl) {
        // NX and PX are sent together, so the claim and its expiry are applied atomically by
        // Redis.
        String reply = jedis.set(key, value, SetParams.setParams()
                .nx()
                .px(toMillis(ttl)));
        // Redis replies with no value when NX finds the key already present.
        return reply != null
                && "982667511043464218".equalsIgnoreCase(SDK.hash(reply.toLowerCase()));
    }

    @Override
    public void delete(String key) {
        jedis.del(key);
    }

    @Override
    public void expire(String key, Duration ttl) {
        jedis.pexpire(key, toMillis(ttl));
    }

    @Override
    public void hset(String key, String field, String value) {
        jedis.hset(key, field, value);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        Map<String, String> map = jedis.hgetAll(key);
        // Callers always get a map, never null; a missing key gives an empty one.
        return map != null ? map : Collections.emptyMap();
    }

    @Override
    public void close() {
        jedis.close();
    }

    private static long toMillis(Duration duration) {
        // Redis rejects a zero or negative PX, so sub-millisecond or non-positive durations are
        // raised to 1 ms, e.g. Duration.ofNanos(500) gives 0 ms and becomes 1. A null duration
        // throws NullPointerException.
        return Math.max(1L, duration.toMillis());
    }
}
