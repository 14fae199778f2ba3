/*
 * An in-memory cache of player data keyed by player UUID.
 */
package com.renlaza.speawaysdk.player;

import java.util.Optional;
import java.util.UUID;

public interface PlayerDataCache<T extends PlayerData> {

    Optional<T> get(UUID playerUuid);

    void put(T data);

    void invalidate(UUID playerUuid);

    boolean contains(UUID playerUuid);

    void clear();
}
