/*
 * A starting layout a player can pick when creating or resetting an island. build places its
 * blocks around the origin (the slot centre) on the main thread; homeOffset places the home
 * relative to that origin.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public interface IslandTemplate {

    @NotNull String id();

    /** The permission needed to pick this template; "" means anyone. */
    @NotNull String permission();

    @NotNull Vector homeOffset();

    /** Builds the layout at {@code origin}; called on the main thread. */
    @NotNull CompletableFuture<Void> build(@NotNull Location origin);

    @NotNull ItemStack icon();

    @NotNull Component displayName();

    @NotNull List<Component> description();
}
