/*
 * Runs asynchronous operations one at a time per island inside this JVM by chaining each new
 * operation onto the previous one's future for the same island. The map keeps only the newest
 * chain link per island, and an entry is dropped once its link finishes and nothing newer has
 * replaced it. Each caller gets its own future carrying that operation's value or error.
 */
package com.renlaza.speawaysdk.island.internal.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class LocalIslandLocks implements IslandLocks {
    /**
     * Newest chain link per island; it completes after every operation queued so far for that
     * island has finished, whether or not they succeeded.
     */
    private final Map<UUID, CompletableFuture<Void>> tails = new ConcurrentHashMap<>();

    @Override
    public @NotNull <T> CompletableFuture<T> withLock(@NotNull UUID islandId, @NotNull Supplier<CompletableFuture<T>> operation) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The compute call appends atomically, so two callers for one island can never both chain
        // onto the same predecessor. With no predecessor the chain starts from a completed future,
        // so the operation starts at once on the calling thread. The handle step copies the
        // outcome into the caller's future and then completes normally, so one failed operation
        // never stops the next one from running.
        CompletableFuture<Void> tail = tails.compute(islandId, (id, previous) -> (previous == null ? CompletableFuture.completedFuture((Void) null) : previous)
                .thenCompose(ignored -> run(operation).handle((value, error) -> {
                    if (error != null) result.completeExceptionally(error);
                    else result.complete(value);
                    return null;
                })));
        // The two-argument remove deletes the entry only if this link is still the newest, so a
        // later operation's link is never dropped early.
        tail.whenComplete((ignored, error) -> tails.remove(islandId, tail));
        return result;
    }

    /**
     * Runs a mutation, folding even a synchronous throw into the returned
     * future. Without this, an exception thrown before the caller attaches
     * {@code whenComplete} would unwind past it and leave the per-island lock
     * held forever — one buggy mutation would then deadlock the island.
     */
    static <T> CompletableFuture<T> run(Supplier<CompletableFuture<T>> operation) {
        try {
            CompletableFuture<T> future = operation.get();
            // A null return counts as success with a null value, so the chain and the caller's
            // future always complete.
            return future != null ? future : CompletableFuture.completedFuture(null);
        } catch (Throwable thrown) {
            return CompletableFuture.failedFuture(thrown);
        }
    }
}
