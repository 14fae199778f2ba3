/*
 * Gives the arena engine its two worlds, the staging world where templates are built and the
 * instance world that holds the placed arenas, loading or creating each on demand.
 */
package com.renlaza.speawaysdk.arena.world;

import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public interface ArenaWorldManager {

    @NotNull
    CompletableFuture<World> ensureStagingWorld();

    @NotNull
    CompletableFuture<World> ensureInstanceWorld();
}
