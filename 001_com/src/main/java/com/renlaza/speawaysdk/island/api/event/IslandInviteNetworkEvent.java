/*
 * A player was invited to an island, on any server of the network.
 */
package com.renlaza.speawaysdk.island.api.event;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * The event has its own HandlerList, because Bukkit looks one up per concrete event class and the
 * base declares none.
 */
public final class IslandInviteNetworkEvent extends IslandNetworkEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Both players are held as UUIDs, not Player objects. A listener that needs a Player must look
     * one up and handle the case where that player is not on this server.
     */
    private final UUID inviter;
    private final UUID target;

    public IslandInviteNetworkEvent(@NotNull UUID islandId, @NotNull String gameModeId, @NotNull String originServer, @NotNull UUID inviter, @NotNull UUID target) {
        super(islandId, gameModeId, originServer);
        this.inviter = inviter;
        this.target = target;
    }

    public @NotNull UUID getInviter() {
        return inviter;
    }

    public @NotNull UUID getTarget() {
        return target;
    }
}
