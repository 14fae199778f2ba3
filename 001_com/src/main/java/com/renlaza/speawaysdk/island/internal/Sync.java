/*
 * Hands island work to the server's main thread and back as futures. On the main thread the work
 * runs at once; elsewhere it is scheduled for the next tick. A throw, or a plug-in that can no
 * longer schedule, fails the returned future instead of escaping.
 */
package com.renlaza.speawaysdk.island.internal;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

final class Sync {

    private Sync() {
    }

    /** Runs {@code work} on the main thread; its value or throw completes the future. */
    static <T> @NotNull CompletableFuture<T> main(@NotNull Plugin plugin, @NotNull Supplier<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        run(plugin, () -> {
            try {
                result.complete(work.get());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        }, result);
        return result;
    }

    /** Starts {@code work} on the main thread and follows the future it returns. */
    static <T> @NotNull CompletableFuture<T> mainCompose(@NotNull Plugin plugin,
                                                         @NotNull Supplier<CompletableFuture<T>> work) {
        return main(plugin, work).thenCompose(future -> future);
    }

    /** Runs {@code task} on the main thread; nothing is reported back. */
    static void run(@NotNull Plugin plugin, @NotNull Runnable task) {
        run(plugin, task, null);
    }

    private static void run(Plugin plugin, Runnable task, CompletableFuture<?> failure) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, task);
        } catch (RuntimeException error) {
            // A disabled plug-in cannot schedule; the waiting future fails instead of hanging.
            if (failure != null) failure.completeExceptionally(error);
        }
    }
}
