/*
 * Fired on the main thread on the host server after an island was rebuilt from a template.
 */
package com.renlaza.speawaysdk.island.api.event;

import com.renlaza.speawaysdk.island.api.Island;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class IslandResetEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Island island;

    public IslandResetEvent(@NotNull Island island) {
        this.island = island;
    }

    public @NotNull Island getIsland() {
        return island;
    }
}
