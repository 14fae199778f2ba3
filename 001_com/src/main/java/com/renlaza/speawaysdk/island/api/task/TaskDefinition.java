/*
 * A task a consumer plug-in defines for one game mode: its trigger type and goal, how often it can
 * be completed (0 or less for no limit), the tasks it requires, the items a SUBMIT_ITEMS task
 * takes, its reward and how it is shown in the tasks menu.
 */
package com.renlaza.speawaysdk.island.api.task;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface TaskDefinition {

    @NotNull String id();

    @NotNull String gameModeId();

    @NotNull TaskType type();

    long goal();

    int maxCompletions();

    /** Ids of tasks that must have been completed at least once first. */
    @NotNull List<String> requires();

    @NotNull Map<Material, Integer> requiredItems();

    boolean consumeItems();

    @NotNull Consumer<TaskCompletion> reward();

    /** Whether the trigger's key (a block, entity or item name) counts for this task. */
    boolean matches(@NotNull String key);

    @NotNull Component displayName();

    @NotNull List<Component> description();

    @NotNull ItemStack icon();
}
