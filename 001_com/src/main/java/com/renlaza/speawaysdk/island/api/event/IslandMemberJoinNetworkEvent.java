/*
 * A player joined an island, on any server of the network.
 */
package com.renlaza.speawaysdk.island.api.event;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * The join is reported by island id, game mode and origin server from the base class, plus the
 * player's UUID held here.
 */
public final class IslandMemberJoinNetworkEvent extends IslandNetworkEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * A UUID, not a Player, because the joining player may be on another server of the network.
     */
    private final UUID player;

    public IslandMemberJoinNetworkEvent(@NotNull UUID islandId, @NotNull String gameModeId, @NotNull String originServer, @NotNull UUID player) {
        super(islandId, gameModeId, originServer);
        this.player = player;
    }

    public @NotNull UUID getPlayer() {
        return player;
    }
}
