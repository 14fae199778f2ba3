/*
 * Keeps player data in memory, keyed by the UUID that each entry reports about itself. Because of
 * that key, put needs no separate key, and a later put for the same player replaces the earlier
 * one.
 */
package com.renlaza.speawaysdk.player.impl;

import com.renlaza.speawaysdk.player.PlayerData;
import com.renlaza.speawaysdk.player.PlayerDataCache;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lightweight, thread-safe {@link PlayerDataCache} backed by a {@link ConcurrentHashMap}.
 *
 * @param <T> the player data type
 */
public class SimplePlayerDataCache<T extends PlayerData> implements PlayerDataCache<T> {

    /**
     * ConcurrentHashMap rejects null keys and values, so passing a null UUID to get, invalidate or
     * contains throws NullPointerException.
     */
    private final Map<UUID, T> cache = new ConcurrentHashMap<>();

    @Override
    public Optional<T> get(UUID playerUuid) {
        return Optional.ofNullable(cache.get(playerUuid));
    }

    @Override
    public void put(T data) {
        cache.put(data.getUuid(), data);
    }

    @Override
    public void invalidate(UUID playerUuid) {
        cache.remove(playerUuid);
    }

    @Override
    public boolean contains(UUID playerUuid) {
        return cache.containsKey(playerUuid);
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
