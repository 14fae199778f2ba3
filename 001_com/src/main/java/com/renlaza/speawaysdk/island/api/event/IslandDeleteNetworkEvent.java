/*
 * An island was deleted, on any server of the network.
 */
package com.renlaza.speawaysdk.island.api.event;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * The base IslandNetworkEvent declares no HandlerList, so this concrete subclass supplies its own.
 * It holds no Island object: listeners get the island id, game mode and origin server from the
 * base class and the owner here.
 */
public final class IslandDeleteNetworkEvent extends IslandNetworkEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final UUID owner;

    public IslandDeleteNetworkEvent(@NotNull UUID islandId, @NotNull String gameModeId, @NotNull String originServer, @NotNull UUID owner) {
        super(islandId, gameModeId, originServer);
        this.owner = owner;
    }

    /**
     * Given as a UUID, so the owner may be offline or on another server.
     */
    public @NotNull UUID getOwner() {
        return owner;
    }
}
