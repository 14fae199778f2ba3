/*
 * Builds a read-only Island view from an IslandData snapshot, working out locality and effective
 * limits once, in the constructor. A view is local only when the record's host server is this
 * server and its game mode has a world; a non-local view returns no locations and contains no
 * location. Upgrade definitions are looked up through the supplied function, and each effect can
 * only raise the mode's base limits. Equality uses the island id and version, while the hash uses
 * the id alone, so views of different versions share a hash code without being equal.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.api.GameModeOptions;
import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.IslandSettings;
import com.renlaza.speawaysdk.island.api.upgrade.UpgradeDefinition;
import com.renlaza.speawaysdk.island.api.upgrade.UpgradeEffect;
import com.renlaza.speawaysdk.island.internal.model.IslandData;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link Island} read-view: an {@link IslandData} snapshot plus the world
 * handle and effective limits of its game mode.
 *
 * <p>Effective limits: the mode options, raised by the owned level of each
 * upgrade with an effect; the protection radius is capped at the mode's
 * maximum protection radius.</p>
 */
public final class IslandView implements Island {

    private final IslandData data;
    private final boolean local;
    private final World world;
    private final int protectionRadius, memberLimit, coopLimit;

    IslandView(@NotNull IslandData data, @Nullable RegisteredMode mode, @NotNull String serverId,
               @NotNull java.util.function.Function<String, Optional<UpgradeDefinition>> definitions) {
        this.data = data;
        // All three conditions must hold; otherwise world stays null and the location methods
        // short-circuit.
        this.local = data.hostServer().equals(serverId) && mode != null && mode.world() != null;
        this.world = local ? mode.world() : null;

        // An unregistered mode falls back to the default options.
        GameModeOptions options = mode == null ? GameModeOptions.defaults() : mode.options();
        int radius = options.protectionRadius();
        int members = options.maxMembers();
        int coops = options.maxCoops();
        for (Map.Entry<String, Integer> entry : data.upgrades().entrySet()) {
            // Levels of zero or less, unknown upgrade ids and NONE effects are skipped.
            if (entry.getValue() <= 0) continue;
            Optional<UpgradeDefinition> definition = definitions.apply(entry.getKey());
            if (definition.isEmpty() || definition.get().effect() == UpgradeEffect.NONE) continue;
            // The owned level is clamped to the definition's maxLevel before the value function
            // runs. An effect only replaces the base if it is larger, and several upgrades with
            // the same effect take the maximum, not the sum. For example, level 5 with maxLevel 3
            // is evaluated at 3, and if that gives 80 against a base radius of 50, the radius
            // becomes 80.
            int level = Math.min(entry.getValue(), definition.get().maxLevel());
            int value = definition.get().value().applyAsInt(level);
            switch (definition.get().effect()) {
                case PROTECTION_RADIUS -> radius = Math.max(radius, value);
                case MEMBER_LIMIT -> members = Math.max(members, value);
                case COOP_LIMIT -> coops = Math.max(coops, value);
                default -> {}
            }
        }
        // The cap applies after upgrades and to the base too, so 80 with a maximum of 64 becomes
        // 64. The member and coop limits have no cap.
        this.protectionRadius = Math.min(radius, options.maxProtectionRadius());
        this.memberLimit = members;
        this.coopLimit = coops;
    }

    /** The backing snapshot. */
    public IslandData data() { return data; }

    @Override public @NotNull UUID id() { return data.id(); }
    @Override public @NotNull String gameModeId() { return data.gameModeId(); }
    @Override public @NotNull UUID owner() { return data.owner(); }
    @Override public @NotNull String name() { return data.name(); }
    @Override public @NotNull Map<UUID, IslandRole> members() { return data.members(); }
    @Override public @NotNull Set<UUID> coops() { return data.coops(); }
    @Override public @NotNull Set<UUID> bans() { return data.bans(); }
    @Override public long level() { return data.level(); }
    @Override public long points() { return data.points(); }
    @Override public int protectionRadius() { return protectionRadius; }
    @Override public int memberLimit() { return memberLimit; }
    @Override public int coopLimit() { return coopLimit; }
    @Override public @NotNull Map<String, Integer> upgrades() { return data.upgrades(); }
    @Override public @NotNull IslandSettings settings() { return data.settings(); }
    @Override public @NotNull String hostServer() { return data.hostServer(); }

    @Override public boolean isLocal() { return local; }

    @Override
    public @NotNull Optional<Location> center() {
        if (!local) return Optional.empty();
        // Adding 0.5 to X and Z centres the location on the block; Y stays as stored.
        return Optional.of(new Location(world, data.centerX() + 0.5, data.centerY(), data.centerZ() + 0.5));
    }

    @Override
    public @NotNull Optional<Location> home() {
        if (!local) return Optional.empty();
        IslandData.HomePoint point = data.home();
        if (point == null) {
            // With no stored home, the home is one block above the centre.
            return center().map(location -> location.add(0, 1, 0));
        }
        return Optional.of(new Location(world, point.x(), point.y(), point.z(), point.yaw(), point.pitch()));
    }

    @Override
    public boolean contains(@NotNull Location location) {
        // A square check, inclusive at the edge: with centre 0,0 and radius 50, block 50,-50 is
        // inside and 51,0 is outside, so the area is (2r+1) blocks per side.
        if (!local || location.getWorld() == null || !location.getWorld().equals(world)) return false;
        int dx = Math.abs(location.getBlockX() - data.centerX());
        int dz = Math.abs(location.getBlockZ() - data.centerZ());
        return dx <= protectionRadius && dz <= protectionRadius;
    }

    @Override public long createdAt() { return data.createdAt(); }
    @Override public long lastActive() { return data.lastActive(); }
    @Override public long version() { return data.version(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof IslandView other
            && other.data.id().equals(data.id()) && other.data.version() == data.version();
    }

    @Override
    public int hashCode() { return data.id().hashCode(); }

    @Override
    public String toString() {
        return "Island[" + data.id() + " " + data.gameModeId() + " owner=" + data.owner()
            + " host=" + data.hostServer() + "]";
    }
}
