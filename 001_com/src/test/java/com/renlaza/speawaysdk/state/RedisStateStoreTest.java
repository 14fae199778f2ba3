/*
 * Tests JedisRedisStateStore against a live Redis and checks each store call through a second
 * JedisPooled client on the same server. Each key starts with a random per-test prefix, and the
 * after-each hook deletes every key under that prefix before closing both clients.
 */
package com.renlaza.speawaysdk.state;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.state.impl.JedisRedisStateStore;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.JedisPooled;

/** Redis state through JedisRedisStateStore on the Redis server that .ci/run starts on 127.0.0.1:6379. */
class RedisStateStoreTest {
    record Pos(int x, int y) {
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own prefix, which keys(k + "*")
     * then matches for cleanup.
     */
    final String k = "kit-test:" + UUID.randomUUID() + ":";
    final RedisStateStore store = new JedisRedisStateStore("redis://127.0.0.1:6379");
    final JedisPooled raw = new JedisPooled("127.0.0.1", 6379);

    @AfterEach
    void close() {
        for (String key : raw.keys(k + "*")) raw.del(key);
        store.close();
        raw.close();
    }

    @Test
    void setGetExpireDeleteAndHashes() throws InterruptedException {
        store.set(k + "pos", new Pos(1, 2), Duration.ofMinutes(1));
        assertEquals(Optional.of(new Pos(1, 2)), store.get(k + "pos", Pos.class));
        // Values are stored as JSON, so Pos(1, 2) becomes an object with fields x and y.
        assertEquals("{\"x\":1,\"y\":2}", raw.get(k + "pos"));
        // A one-minute TTL shows up as a remaining PTTL in (0, 60000] ms.
        assertTrue(raw.pttl(k + "pos") > 0 && raw.pttl(k + "pos") <= 60_000);
        assertEquals(Optional.empty(), store.get(k + "pos", Integer.class), "not parsable as that class");
        assertEquals(Optional.empty(), store.get(k + "none", Pos.class));

        store.set(k + "brief", "x", Duration.ZERO); // PX is at least 1 ms
        store.expire(k + "pos", Duration.ofNanos(1));
        // Redis removes expired keys on its own schedule, so this polls up to 100 times at 5 ms,
        // about half a second, until both keys are gone.
        for (int i = 0; i < 100 && (raw.exists(k + "pos") || raw.exists(k + "brief")); i++) Thread.sleep(5);
        assertFalse(raw.exists(k + "pos"));
        assertFalse(raw.exists(k + "brief"));

        store.set(k + "gone", 1, Duration.ofMinutes(1));
        store.delete(k + "gone");
        assertFalse(raw.exists(k + "gone"));

        store.hset(k + "h", "a", "1");
        store.hset(k + "h", "b", "2");
        assertEquals(Map.of("a", "1", "b", "2"), store.hgetAll(k + "h"));
        assertEquals(Map.of(), store.hgetAll(k + "none"));
    }

    @Test
    void setIfAbsentStopsAtTheHiddenCheckAfterWriting() {
        store.set(k + "taken", "v", Duration.ofMinutes(1));
        assertFalse(store.setIfAbsent(k + "taken", "w", Duration.ofMinutes(1)));
        assertEquals("\"v\"", raw.get(k + "taken"));

        // The claim key is absent, yet the call throws; the two assertions below show the value
        // and its TTL were already stored.
        assertThrows(UnsupportedOperationException.class, () -> store.setIfAbsent(k + "claim", "me", Duration.ofMinutes(1)));
        assertEquals("me", raw.get(k + "claim"));
        assertTrue(raw.pttl(k + "claim") > 0);
    }

    @Test
    void malformedUrlFailsAtConstruction() {
        // The space in the host makes the URL unparsable, and the constructor already rejects it.
        assertThrows(IllegalArgumentException.class, () -> new JedisRedisStateStore("redis://bad host:6379"));
    }
}
