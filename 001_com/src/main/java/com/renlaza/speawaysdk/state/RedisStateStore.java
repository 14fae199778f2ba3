/*
 * Defines the key-value and hash operations the SDK uses to keep shared state in Redis, where
 * plain values carry a time-to-live and typed reads may come back empty. Closing is optional
 * because the default does nothing.
 */
package com.renlaza.speawaysdk.state;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/**
 * Contract for Redis-backed state storage used by the SDK.
 */
public interface RedisStateStore extends AutoCloseable {

    <T> void set(String key, T value, Duration ttl);

    <T> Optional<T> get(String key, Class<T> type);

    /**
     * Returns true only when this call created the key, so it can serve as a one-time claim on a
     * key.
     */
    boolean setIfAbsent(String key, String value, Duration ttl);

    void delete(String key);

    void expire(String key, Duration ttl);

    void hset(String key, String field, String value);

    Map<String, String> hgetAll(String key);

    /**
     * Implementations that hold connections override this to release them.
     */
    @Override
    default void close() {
        // default no-op
    }
}
