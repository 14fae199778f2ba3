/*
 * Bukkit player event for a closed welcome screen, carrying only the player passed to its
 * constructor.
 */
package com.renlaza.speawaysdk.welcome;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Событие, которое вызывается когда игрок закрыл приветственный экран.
 */
public final class WelcomeScreenClosedEvent extends PlayerEvent {

    /**
     * One list is shared by every instance, and both getHandlers and getHandlerList return it, so
     * registered listeners receive each fired event.
     */
    private static final HandlerList HANDLER_LIST;

    static {
        HANDLER_LIST = new HandlerList();
    }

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
