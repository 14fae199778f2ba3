/*
 * The world a game mode's islands live in: its name, environment, an optional generator (null
 * gives an empty void world) and a configurer run on the world once it is loaded.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record WorldSpec(
        @NotNull String worldName,
        @NotNull World.Environment environment,
        @Nullable ChunkGenerator generator,
        @NotNull Consumer<World> configurer
) {
}
