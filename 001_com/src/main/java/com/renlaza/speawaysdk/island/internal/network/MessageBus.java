/*
 * The island engine's messages between servers: broadcasts to every server (the sender
 * included), one-way messages to one server, and requests to one server answered by the handler
 * registered for their type there. A failed request handler's IslandOperationException comes back
 * to the caller with its reason and detail.
 */
package com.renlaza.speawaysdk.island.internal.network;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public interface MessageBus {

    /** A received message: the server that sent it and its body. */
    record Envelope(@NotNull String origin, @NotNull JsonObject body) {
    }

    void start();

    void shutdown();

    void broadcast(@NotNull String type, @NotNull JsonObject body);

    void send(@NotNull String server, @NotNull String type, @NotNull JsonObject body);

    @NotNull CompletableFuture<JsonObject> request(@NotNull String server, @NotNull String type, @NotNull JsonObject body);

    void onRequest(@NotNull String type, @NotNull Function<JsonObject, CompletableFuture<JsonObject>> handler);

    void onMessage(@NotNull String type, @NotNull Consumer<Envelope> handler);
}
