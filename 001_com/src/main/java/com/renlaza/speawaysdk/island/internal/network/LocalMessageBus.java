/*
 * The message bus of a server without a network: broadcasts and messages sent to this server's own
 * id go straight to its own handlers, and so do requests. Anything addressed to another server has
 * nowhere to go: a message is dropped, a request fails with HOST_OFFLINE.
 */
package com.renlaza.speawaysdk.island.internal.network;

import com.google.gson.JsonObject;
import com.renlaza.speawaysdk.island.api.IslandOperationException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Handlers live in memory only: one request handler per type, and a list of message handlers per
 * type. Each handler runs on the caller's thread inside broadcast, send or request. start does
 * nothing, and shutdown forgets every handler, so handlers have to be registered again before the
 * bus is used after a shutdown. No handler exception escapes: a message handler's failure is
 * logged, and a request handler's failure becomes a failed future.
 */
public final class LocalMessageBus implements MessageBus {

    private final String serverId;
    private final Logger logger;
    /**
     * A second onRequest for the same type replaces the first handler.
     */
    private final Map<String, Function<JsonObject, CompletableFuture<JsonObject>>> requests = new ConcurrentHashMap<>();
    /**
     * Delivery iterates over a snapshot of the copy-on-write list, so a handler added during
     * delivery is only called for later messages.
     */
    private final Map<String, List<Consumer<Envelope>>> messages = new ConcurrentHashMap<>();

    public LocalMessageBus(@NotNull String serverId, @NotNull Logger logger) {
        this.serverId = serverId;
        this.logger = logger;
    }

    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
        requests.clear();
        messages.clear();
    }

    @Override
    public void broadcast(@NotNull String type, @NotNull JsonObject body) {
        deliver(type, body);
    }

    @Override
    public void send(@NotNull String server, @NotNull String type, @NotNull JsonObject body) {
        if (server.equals(serverId)) {
            deliver(type, body);
        }
    }

    @Override
    public @NotNull CompletableFuture<JsonObject> request(@NotNull String server, @NotNull String type,
                                                          @NotNull JsonObject body) {
        Function<JsonObject, CompletableFuture<JsonObject>> handler = requests.get(type);
        // A type with no handler fails with HOST_OFFLINE, the same way as a request for a foreign
        // server.
        if (!server.equals(serverId) || handler == null) {
            return CompletableFuture.failedFuture(
                    new IslandOperationException(IslandOperationException.Reason.HOST_OFFLINE, server));
        }
        // A handler that throws instead of returning a failed future is turned into one, so
        // callers see a single failure path.
        try {
            return handler.apply(body);
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    @Override
    public void onRequest(@NotNull String type, @NotNull Function<JsonObject, CompletableFuture<JsonObject>> handler) {
        requests.put(type, handler);
    }

    @Override
    public void onMessage(@NotNull String type, @NotNull Consumer<Envelope> handler) {
        messages.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    private void deliver(String type, JsonObject body) {
        // The origin is always this server's id, because local delivery can only come from here.
        Envelope envelope = new Envelope(serverId, body);
        for (Consumer<Envelope> handler : messages.getOrDefault(type, List.of())) {
            // Each handler is guarded on its own, so one failing handler is logged and the ones
            // after it still run.
            try {
                handler.accept(envelope);
            } catch (RuntimeException error) {
                logger.log(Level.WARNING, "Island message handler for " + type + " failed", error);
            }
        }
    }
}
