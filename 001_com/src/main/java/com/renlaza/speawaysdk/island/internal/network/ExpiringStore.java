/*
 * Short-lived text records shared by the servers (invites, pending teleports): each expires after
 * the time it was put with, and take reads and removes one in a single step.
 */
package com.renlaza.speawaysdk.island.internal.network;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface ExpiringStore {

    @NotNull CompletableFuture<Optional<String>> get(@NotNull String key);

    @NotNull CompletableFuture<Void> put(@NotNull String key, @NotNull String value, @NotNull Duration ttl);

    /** Reads and removes the record at once, so only one caller gets it. */
    @NotNull CompletableFuture<Optional<String>> take(@NotNull String key);

    @NotNull CompletableFuture<Void> delete(@NotNull String key);
}
