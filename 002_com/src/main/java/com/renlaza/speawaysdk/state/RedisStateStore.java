/*
 * Defines a key-value store with millisecond expiries and hashes: typed values go in and out by
 * key, raw strings serve set-if-absent and hashes, and close does nothing unless an implementation
 * overrides it.
 */
package com.renlaza.speawaysdk.state;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

public interface RedisStateStore extends AutoCloseable {

    <T> void set(String key, T value, Duration ttl);

    <T> Optional<T> get(String key, Class<T> type);

    /** Atomic set-if-absent with TTL. */
    boolean setIfAbsent(String key, String value, Duration ttl);

    void delete(String key);

    void expire(String key, Duration ttl);

    void hset(String key, String field, String value);

    Map<String, String> hgetAll(String key);

    @Override
    default void close() {
    }
}
