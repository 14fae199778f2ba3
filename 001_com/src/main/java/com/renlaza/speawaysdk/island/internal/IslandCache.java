/*
 * The islands this server has read, by id, with two indexes: player and game mode to the island
 * the player belongs to, and game mode and slot to the island hosted on it here. For an island
 * hosted here the cache owns level, points and last activity between flushes, so a newer row read
 * from storage keeps the cached statistics. Every method is synchronized on the cache.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.internal.model.IslandData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

final class IslandCache {

    private final String serverId;
    private final Map<UUID, IslandData> islands = new HashMap<>();
    private final Set<UUID> hosted = new HashSet<>();
    /** Game mode, then player, to island id. */
    private final Map<String, Map<UUID, UUID>> members = new HashMap<>();
    /** Game mode, then slot, to the island hosted on it here. */
    private final Map<String, Map<Integer, UUID>> slots = new HashMap<>();

    IslandCache(@NotNull String serverId) {
        this.serverId = serverId;
    }

    synchronized @NotNull Optional<IslandData> get(@NotNull UUID id) {
        return Optional.ofNullable(islands.get(id));
    }

    /** Caches {@code data} and returns the cached copy. */
    synchronized @NotNull IslandData put(@NotNull IslandData data, boolean isHosted) {
        IslandData previous = islands.get(data.id());
        IslandData cached = data;
        if (previous != null && isHosted && hosted.contains(data.id())) {
            cached = data.withStats(previous.level(), previous.points(), previous.lastActive());
        }
        unindex(previous);
        islands.put(cached.id(), cached);
        for (UUID member : cached.members().keySet()) {
            members.computeIfAbsent(cached.gameModeId(), m -> new HashMap<>()).put(member, cached.id());
        }
        if (isHosted && cached.hostServer().equals(serverId)) {
            hosted.add(cached.id());
            slots.computeIfAbsent(cached.gameModeId(), m -> new HashMap<>()).put(cached.slot(), cached.id());
        } else {
            hosted.remove(cached.id());
        }
        return cached;
    }

    synchronized void putStats(@NotNull UUID id, long level, long points, long lastActive) {
        islands.computeIfPresent(id, (key, data) -> data.withStats(level, points, lastActive));
    }

    synchronized void remove(@NotNull UUID id) {
        unindex(islands.remove(id));
        hosted.remove(id);
    }

    synchronized @NotNull Optional<UUID> memberIsland(@NotNull UUID player, @NotNull String gameModeId) {
        return Optional.ofNullable(members.getOrDefault(gameModeId, Map.of()).get(player));
    }

    synchronized @NotNull Optional<IslandData> atSlot(@NotNull String gameModeId, int slot) {
        UUID id = slots.getOrDefault(gameModeId, Map.of()).get(slot);
        return id == null ? Optional.empty() : Optional.ofNullable(islands.get(id));
    }

    synchronized boolean isHosted(@NotNull UUID id) {
        return hosted.contains(id);
    }

    synchronized void removeGameMode(@NotNull String gameModeId) {
        for (IslandData data : List.copyOf(islands.values())) {
            if (data.gameModeId().equals(gameModeId)) remove(data.id());
        }
        members.remove(gameModeId);
        slots.remove(gameModeId);
    }

    synchronized void clear() {
        islands.clear();
        hosted.clear();
        members.clear();
        slots.clear();
    }

    /** Drops the index entries that still point at this copy's island. */
    private void unindex(IslandData data) {
        if (data == null) return;
        Map<UUID, UUID> byPlayer = members.get(data.gameModeId());
        if (byPlayer != null) {
            data.members().keySet().forEach(member -> byPlayer.remove(member, data.id()));
        }
        Map<Integer, UUID> bySlot = slots.get(data.gameModeId());
        if (bySlot != null) bySlot.remove(data.slot(), data.id());
    }
}
