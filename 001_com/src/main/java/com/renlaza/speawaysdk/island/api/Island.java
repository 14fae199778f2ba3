/*
 * A read-only snapshot of one island: identity, owner, roster, statistics, effective limits,
 * settings and where it is hosted. Locations are given only when this server hosts the island.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

public interface Island {

    @NotNull UUID id();

    @NotNull String gameModeId();

    @NotNull UUID owner();

    @NotNull String name();

    /** Every member with their role, the owner included. */
    @NotNull Map<UUID, IslandRole> members();

    @NotNull Set<UUID> coops();

    @NotNull Set<UUID> bans();

    long level();

    long points();

    int protectionRadius();

    int memberLimit();

    int coopLimit();

    /** Upgrade id to owned level. */
    @NotNull Map<String, Integer> upgrades();

    @NotNull IslandSettings settings();

    @NotNull String hostServer();

    /** True when this server hosts the island and its world is loaded. */
    boolean isLocal();

    @NotNull Optional<Location> center();

    @NotNull Optional<Location> home();

    boolean contains(@NotNull Location location);

    long createdAt();

    long lastActive();

    long version();

    /** OWNER for the owner, the member role for members, COOP for coops, otherwise VISITOR. */
    default @NotNull IslandRole roleOf(@NotNull UUID player) {
        if (player.equals(owner())) return IslandRole.OWNER;
        IslandRole role = members().get(player);
        if (role != null) return role;
        return coops().contains(player) ? IslandRole.COOP : IslandRole.VISITOR;
    }

    /** The owned level of an upgrade, 0 when not owned. */
    default int upgradeLevel(@NotNull String upgradeId) {
        return upgrades().getOrDefault(upgradeId, 0);
    }
}
