/*
 * Handed to a task's reward: the island, the task, the player whose action completed it (null
 * when no player did, as for a level result) and the completion count including this one.
 */
package com.renlaza.speawaysdk.island.api.task;

import com.renlaza.speawaysdk.island.api.Island;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record TaskCompletion(@NotNull Island island, @NotNull TaskDefinition task, @Nullable Player player,
                             int completions) {
}
