/*
 * One island's state on one task: progress towards the goal, how often it was completed and when
 * it was last completed (epoch millis, 0 for never).
 */
package com.renlaza.speawaysdk.island.api.task;

import org.jetbrains.annotations.NotNull;

public record TaskProgress(@NotNull String taskId, long progress, int completions, long completedAt) {

    public static @NotNull TaskProgress empty(@NotNull String taskId) {
        return new TaskProgress(taskId, 0L, 0, 0L);
    }
}
