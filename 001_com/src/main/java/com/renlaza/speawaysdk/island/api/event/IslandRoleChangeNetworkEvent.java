/*
 * A member's role changed, on any server of the network.
 */
package com.renlaza.speawaysdk.island.api.event;

import com.renlaza.speawaysdk.island.api.IslandRole;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class IslandRoleChangeNetworkEvent extends IslandNetworkEvent {

    /**
     * This event's own handler list; getHandlers and the static getHandlerList must return the
     * same object for listeners of this event to be found.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Only the player's UUID is carried, not a Player, so building the event needs no player
     * object on this server.
     */
    private final UUID player;
    private final IslandRole role;

    public IslandRoleChangeNetworkEvent(@NotNull UUID islandId, @NotNull String gameModeId, @NotNull String originServer, @NotNull UUID player, @NotNull IslandRole role) {
        // Island id, game mode id and origin server are kept by the superclass; this class adds
        // only the player and the new role.
        super(islandId, gameModeId, originServer);
        this.player = player;
        this.role = role;
    }

    public @NotNull UUID getPlayer() {
        return player;
    }

    public @NotNull IslandRole getRole() {
        return role;
    }
}
