/*
 * A Bukkit player event for a player closing the welcome screen; as Bukkit requires, one static
 * HandlerList is returned by both getHandlers and the static getHandlerList.
 */
package com.renlaza.speawaysdk.welcome;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player closes the welcome screen.
 */
public final class WelcomeScreenClosedEvent extends PlayerEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    public WelcomeScreenClosedEvent(@NotNull Player who) {
        super(who);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
