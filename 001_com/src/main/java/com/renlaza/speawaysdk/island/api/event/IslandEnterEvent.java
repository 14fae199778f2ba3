/*
 * Fired on the main thread when a player steps onto an island's protected area.
 */
package com.renlaza.speawaysdk.island.api.event;

import com.renlaza.speawaysdk.island.api.Island;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * There is no cancelled flag, so listeners can react to the entry but cannot stop it.
 */
public final class IslandEnterEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Island island;
    private final Player player;

    /**
     * Both arguments are non-null, so listeners can use the player and island without a null
     * check.
     */
    public IslandEnterEvent(@NotNull Island island, @NotNull Player player) {
        this.island = island;
        this.player = player;
    }

    public @NotNull Island getIsland() {
        return island;
    }

    public @NotNull Player getPlayer() {
        return player;
    }
}
