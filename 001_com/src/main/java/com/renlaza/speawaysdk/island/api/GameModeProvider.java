/*
 * What a consumer plug-in supplies to register an island game mode: its id, templates, world,
 * default settings, menu icon and name, and hooks run after an island is created, deleted or
 * reset. options and blockValues have defaults: the default sizes, and no block scoring.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface GameModeProvider {

    /** 1 to 32 characters of a-z, 0-9, '_' or '-'. */
    @NotNull String id();

    /** At least one; the first is the default. */
    @NotNull List<IslandTemplate> templates();

    @NotNull WorldSpec worldSpec();

    @NotNull IslandSettings defaultSettings();

    @NotNull ItemStack icon();

    @NotNull Component displayName();

    default @NotNull GameModeOptions options() {
        return GameModeOptions.defaults();
    }

    /** Points per block type for island levels. */
    default @NotNull Map<Material, Integer> blockValues() {
        return Map.of();
    }

    void onIslandCreated(@NotNull Island island, @NotNull Location origin);

    void onIslandDeleted(@NotNull UUID islandId);

    void onIslandReset(@NotNull Island island, @NotNull Location origin);
}
