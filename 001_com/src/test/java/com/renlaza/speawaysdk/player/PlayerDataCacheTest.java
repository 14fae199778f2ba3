/*
 * Checks SimplePlayerDataCache, which keys each entry by its getUuid. A second put for the same id
 * replaces the first, invalidate removes one entry, and clear removes the rest.
 */
package com.renlaza.speawaysdk.player;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.player.impl.SimplePlayerDataCache;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The player data cache as a consumer builds it: new SimplePlayerDataCache<>(). */
class PlayerDataCacheTest {
    /**
     * The component is named getUuid, so its generated accessor getUuid() implements PlayerData
     * without an explicit method.
     */
    record Coins(UUID getUuid, int coins) implements PlayerData {
    }

    @Test
    void putGetInvalidateClear() {
        PlayerDataCache<Coins> cache = new SimplePlayerDataCache<>();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        cache.put(new Coins(a, 1));
        cache.put(new Coins(a, 5));
        cache.put(new Coins(b, 2));
        assertEquals(Optional.of(new Coins(a, 5)), cache.get(a));
        assertTrue(cache.contains(b));
        cache.invalidate(a);
        assertEquals(Optional.empty(), cache.get(a));
        assertFalse(cache.contains(a));
        cache.clear();
        assertFalse(cache.contains(b));
    }
}
