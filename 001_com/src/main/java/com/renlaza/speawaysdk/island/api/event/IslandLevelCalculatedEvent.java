/*
 * Fired on the main thread after an island's level was counted: the level before, and the new
 * level and points.
 */
package com.renlaza.speawaysdk.island.api.event;

import com.renlaza.speawaysdk.island.api.Island;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Listeners get the counts as plain longs beside the Island, so they do not need to read them back
 * from the snapshot.
 */
public final class IslandLevelCalculatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Island island;
    /**
     * Compare previousLevel with level to detect a change. For example, previousLevel 3 and level
     * 5 means two levels were gained, and level 5 and previousLevel 5 means no change.
     */
    private final long previousLevel;
    private final long level;
    /**
     * Levels come from points divided by the game mode's pointsPerLevel. With the default of 1000,
     * 5400 points gives level 5, and 999 points gives level 0.
     */
    private final long points;

    public IslandLevelCalculatedEvent(@NotNull Island island, long previousLevel, long level, long points) {
        this.island = island;
        this.previousLevel = previousLevel;
        this.level = level;
        this.points = points;
    }

    public @NotNull Island getIsland() {
        return island;
    }

    public long getPreviousLevel() {
        return previousLevel;
    }

    public long getLevel() {
        return level;
    }

    public long getPoints() {
        return points;
    }
}
