/*
 * Fired on the main thread before an island is created for a player; cancelling it refuses the
 * creation with CANCELLED.
 */
package com.renlaza.speawaysdk.island.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Cancellable, and a creation that is cancelled here never reaches IslandCreateEvent.
 */
public final class IslandPreCreateEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Player player;
    private final String gameModeId;
    private final String templateId;
    /**
     * A new event starts with this flag false, so creation goes ahead unless some listener sets
     * it.
     */
    private boolean cancelled;

    /**
     * The player is non-null here, unlike in IslandCreateEvent, so listeners can message or check
     * the player directly.
     */
    public IslandPreCreateEvent(@NotNull Player player, @NotNull String gameModeId, @NotNull String templateId) {
        this.player = player;
        this.gameModeId = gameModeId;
        this.templateId = templateId;
    }

    public @NotNull Player getPlayer() {
        return player;
    }

    public @NotNull String getGameModeId() {
        return gameModeId;
    }

    /**
     * The template id as requested; listeners can refuse a template by cancelling the event.
     */
    public @NotNull String getTemplateId() {
        return templateId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * This is a plain flag, so the last listener to call it decides. A later listener that passes
     * false undoes an earlier cancellation.
     */
    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
