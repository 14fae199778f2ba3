/*
 * An island upgrade a consumer plug-in defines for one game mode: its effect, top level, the value
 * the effect takes at each level, the price of each level (only shown) and how it is shown in the
 * upgrades menu.
 */
package com.renlaza.speawaysdk.island.api.upgrade;

import java.util.List;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface UpgradeDefinition {

    @NotNull String id();

    @NotNull String gameModeId();

    @NotNull UpgradeEffect effect();

    int maxLevel();

    /** The effect's value at a level. */
    @NotNull IntUnaryOperator value();

    /** The price of a level. */
    @NotNull IntToDoubleFunction price();

    @NotNull ItemStack icon();

    @NotNull Component displayName();

    @NotNull List<Component> description();
}
