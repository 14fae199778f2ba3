/*
 * Runs island operations one at a time per island: withLock starts the operation once every
 * earlier operation on that island has finished, and hands back its outcome.
 */
package com.renlaza.speawaysdk.island.internal.network;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public interface IslandLocks {

    @NotNull <T> CompletableFuture<T> withLock(@NotNull UUID islandId, @NotNull Supplier<CompletableFuture<T>> operation);

    default void shutdown() {
    }
}
