/*
 * Keeps one arena setup snapshot per admin across restarts. Every call runs asynchronously and
 * reports its outcome through the returned future.
 */
package com.renlaza.speawaysdk.arena.session;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface SetupSessionStore {

    @NotNull
    CompletableFuture<Void> save(@NotNull ArenaSetupSnapshot snapshot);

    @NotNull
    CompletableFuture<Optional<ArenaSetupSnapshot>> load(@NotNull UUID adminUuid);

    @NotNull
    CompletableFuture<Void> delete(@NotNull UUID adminUuid);
}
