/*
 * The stored state of one island as an immutable record: identity, owner, host server and grid
 * slot, centre and home, statistics, settings, the optimistic-locking version, timestamps and the
 * member, coop, ban and upgrade collections (copied into unmodifiable views). Changes are made
 * with edit, which hands a mutable Builder to the caller and returns a new record.
 */
package com.renlaza.speawaysdk.island.internal.model;

import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.IslandSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record IslandData(
        @NotNull UUID id,
        @NotNull String gameModeId,
        @NotNull UUID owner,
        @NotNull String name,
        @NotNull String hostServer,
        @NotNull String world,
        int slot,
        int centerX,
        int centerY,
        int centerZ,
        @Nullable HomePoint home,
        long level,
        long points,
        @NotNull IslandSettings settings,
        long version,
        long createdAt,
        long lastActive,
        @NotNull Map<UUID, IslandRole> members,
        @NotNull Set<UUID> coops,
        @NotNull Set<UUID> bans,
        @NotNull Map<String, Integer> upgrades
) {

    /** A home position in the island's world. */
    public record HomePoint(double x, double y, double z, float yaw, float pitch) {
    }

    public IslandData {
        // Members keep their order; the copies keep the caller's collections out of the record.
        members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
        coops = Collections.unmodifiableSet(new HashSet<>(coops));
        bans = Collections.unmodifiableSet(new HashSet<>(bans));
        upgrades = Collections.unmodifiableMap(new LinkedHashMap<>(upgrades));
    }

    /** OWNER for the owner, the member role for members, COOP for coops, otherwise VISITOR. */
    public @NotNull IslandRole roleOf(@NotNull UUID player) {
        if (player.equals(owner)) return IslandRole.OWNER;
        IslandRole role = members.get(player);
        if (role != null) return role;
        return coops.contains(player) ? IslandRole.COOP : IslandRole.VISITOR;
    }

    /** A copy changed by {@code change}; the version stays as it is. */
    public @NotNull IslandData edit(@NotNull Consumer<Builder> change) {
        Builder b = new Builder(this);
        change.accept(b);
        return new IslandData(id, gameModeId, b.owner, b.name, hostServer, world, slot, centerX, centerY, centerZ,
                b.home, level, points, b.settings, version, createdAt, lastActive,
                b.members, b.coops, b.bans, b.upgrades);
    }

    public @NotNull IslandData withVersion(long newVersion) {
        return new IslandData(id, gameModeId, owner, name, hostServer, world, slot, centerX, centerY, centerZ,
                home, level, points, settings, newVersion, createdAt, lastActive, members, coops, bans, upgrades);
    }

    /** The record with other statistics. */
    public @NotNull IslandData withStats(long newLevel, long newPoints, long newLastActive) {
        return new IslandData(id, gameModeId, owner, name, hostServer, world, slot, centerX, centerY, centerZ,
                home, newLevel, newPoints, settings, version, createdAt, newLastActive, members, coops, bans, upgrades);
    }

    /** The mutable fields of an island, filled from a record. */
    public static final class Builder {
        public UUID owner;
        public String name;
        public HomePoint home;
        public final Map<UUID, IslandRole> members;
        public final Set<UUID> coops;
        public final Set<UUID> bans;
        public final Map<String, Integer> upgrades;
        public IslandSettings settings;

        private Builder(IslandData data) {
            owner = data.owner;
            name = data.name;
            home = data.home;
            members = new LinkedHashMap<>(data.members);
            coops = new HashSet<>(data.coops);
            bans = new HashSet<>(data.bans);
            upgrades = new LinkedHashMap<>(data.upgrades);
            settings = data.settings;
        }
    }
}
