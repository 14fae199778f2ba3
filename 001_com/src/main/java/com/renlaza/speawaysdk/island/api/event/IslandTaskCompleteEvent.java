/*
 * Fired on the main thread when an island completes a task; the player is null when no player
 * action completed it.
 */
package com.renlaza.speawaysdk.island.api.event;

import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.task.TaskDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IslandTaskCompleteEvent extends Event {

    /**
     * Handler list shared by all instances; getHandlers and getHandlerList must return this same
     * object, or listeners registered for the event would not be reached.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Island island;
    private final TaskDefinition task;
    /**
     * May be null, so a listener must check it before sending messages or reading the player's
     * location.
     */
    private final Player player;
    /**
     * Stored exactly as given; the constructor neither checks it against the task's maxCompletions
     * nor rejects zero or negative values.
     */
    private final int completions;

    public IslandTaskCompleteEvent(@NotNull Island island, @NotNull TaskDefinition task, @Nullable Player player, int completions) {
        this.island = island;
        this.task = task;
        this.player = player;
        this.completions = completions;
    }

    public @NotNull Island getIsland() {
        return island;
    }

    public @NotNull TaskDefinition getTask() {
        return task;
    }

    /**
     * The one nullable getter of the event.
     */
    public @Nullable Player getPlayer() {
        return player;
    }

    public int getCompletions() {
        return completions;
    }
}
