/*
 * Fired on the main thread once an island is built; the player is the owner when online here.
 */
package com.renlaza.speawaysdk.island.api.event;

import com.renlaza.speawaysdk.island.api.Island;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit finds each event's listeners through a static getHandlerList on the event class, so this
 * class keeps its own HANDLERS list and returns that same list from both accessors.
 */
public final class IslandCreateEvent extends Event {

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

    public IslandCreateEvent(@NotNull Island island, @Nullable Player player) {
        this.island = island;
        this.player = player;
    }

    public @NotNull Island getIsland() {
        return island;
    }

    /**
     * May return null, so a listener must check the player before sending messages or teleporting.
     */
    public @Nullable Player getPlayer() {
        return player;
    }
}
