/*
 * The island tasks of the registered game modes, and their progress per island. Gameplay triggers
 * advance tasks by themselves; CUSTOM tasks advance through increment, SUBMIT_ITEMS and
 * ISLAND_LEVEL tasks through submit.
 */
package com.renlaza.speawaysdk.island.api.task;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface TaskRegistry {

    /** @throws IllegalStateException for an id registered twice */
    void register(@NotNull TaskDefinition definition);

    void unregister(@NotNull String id);

    @NotNull Optional<TaskDefinition> definition(@NotNull String id);

    @NotNull List<TaskDefinition> definitions(@NotNull String gameModeId);

    /** Task id to progress for one island. */
    @NotNull CompletableFuture<Map<String, TaskProgress>> progress(@NotNull UUID islandId);

    /** Adds to a CUSTOM task of the island the player stands on and belongs to. */
    void increment(@NotNull Player player, @NotNull String taskId, long amount);

    /**
     * Hands in a SUBMIT_ITEMS or ISLAND_LEVEL task; false while the island's progress is still
     * loading.
     */
    boolean submit(@NotNull Player player, @NotNull UUID islandId, @NotNull String taskId);
}
