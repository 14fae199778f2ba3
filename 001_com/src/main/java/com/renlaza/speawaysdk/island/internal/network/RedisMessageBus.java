/*
 * The message bus of a network, carried by a pub/sub backend (Redis). Every server listens on the
 * shared broadcast channel and on its own channel; payloads are JSON objects that say whether they
 * are a message, a request or a reply, with the type, the sending server, a request id and the
 * body. A reply that carries an error becomes an IslandOperationException with the same reason and
 * detail; a request without a reply within the timeout fails with HOST_OFFLINE.
 */
package com.renlaza.speawaysdk.island.internal.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.messaging.MessagingBackend;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Every message, request and reply travels as one JSON packet published on a channel, and receive
 * routes incoming packets by their kind. A request stores a future in pending under a random id
 * before it publishes, and the reply packet carrying that id completes the future. The entry is
 * removed again whatever the outcome. Because every server subscribes to the broadcast channel, a
 * broadcast also reaches its own sender. Nothing arrives until start is called.
 */
public final class RedisMessageBus implements MessageBus {

    /**
     * Also the prefix of each server's own channel; for example, server lobby listens on
     * renlaza:islands:bus:lobby.
     */
    static final String BROADCAST = "renlaza:islands:bus";

    private final String serverId;
    private final MessagingBackend backend;
    /**
     * Counted for each request from the moment it is made.
     */
    private final long timeoutMillis;
    private final Logger logger;
    private final Map<String, Function<JsonObject, CompletableFuture<JsonObject>>> requests = new ConcurrentHashMap<>();
    private final Map<String, List<Consumer<Envelope>>> messages = new ConcurrentHashMap<>();
    /**
     * Requests still waiting for a reply, keyed by the id sent in the request packet.
     */
    private final Map<String, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();

    public RedisMessageBus(@NotNull String serverId, @NotNull MessagingBackend backend, long timeoutMillis,
                           @NotNull Logger logger) {
        this.serverId = serverId;
        this.backend = backend;
        this.timeoutMillis = timeoutMillis;
        this.logger = logger;
    }

    private static String channel(String server) {
        return BROADCAST + ":" + server;
    }

    @Override
    public void start() {
        backend.subscribe(BROADCAST, this::receive);
        // Requests and replies are published only on per-server channels, so a server only sees
        // requests addressed to it and replies to its own requests.
        backend.subscribe(channel(serverId), this::receive);
    }

    @Override
    public void shutdown() {
        backend.shutdown();
        // Each waiting request fails with this server's own id as the detail, not the id of the
        // server it asked.
        pending.values().forEach(future -> future.completeExceptionally(
                new IslandOperationException(IslandOperationException.Reason.HOST_OFFLINE, serverId)));
        pending.clear();
    }

    @Override
    public void broadcast(@NotNull String type, @NotNull JsonObject body) {
        publish(BROADCAST, packet("message", type, null, body));
    }

    @Override
    public void send(@NotNull String server, @NotNull String type, @NotNull JsonObject body) {
        publish(channel(server), packet("message", type, null, body));
    }

    @Override
    public @NotNull CompletableFuture<JsonObject> request(@NotNull String server, @NotNull String type,
                                                          @NotNull JsonObject body) {
        String id = UUID.randomUUID().toString();
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        // The future is registered before publishing, so a reply that comes back at once still
        // finds it.
        pending.put(id, reply);
        CompletableFuture<JsonObject> result = reply
                .orTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .exceptionally(error -> {
                    // orTimeout fails with a TimeoutException, which may reach exceptionally
                    // wrapped in a CompletionException, so both the error and its cause are
                    // checked.
                    if (error instanceof TimeoutException || error.getCause() instanceof TimeoutException) {
                        throw new IslandOperationException(IslandOperationException.Reason.HOST_OFFLINE, server);
                    }
                    // Any other failure, such as a reply carrying a reason, is passed through
                    // IslandOperationException.unwrap and rethrown.
                    throw IslandOperationException.unwrap(error);
                })
                .whenComplete((value, error) -> pending.remove(id));
        publish(channel(server), packet("request", type, id, body));
        return result;
    }

    @Override
    public void onRequest(@NotNull String type, @NotNull Function<JsonObject, CompletableFuture<JsonObject>> handler) {
        requests.put(type, handler);
    }

    @Override
    public void onMessage(@NotNull String type, @NotNull Consumer<Envelope> handler) {
        messages.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /**
     * Messages carry no id, while requests and replies do, for example
     * {"kind":"request","type":"t","origin":"lobby","id":"…","body":{}}.
     */
    private JsonObject packet(String kind, String type, String id, JsonObject body) {
        JsonObject packet = new JsonObject();
        packet.addProperty("kind", kind);
        packet.addProperty("type", type);
        packet.addProperty("origin", serverId);
        if (id != null) packet.addProperty("id", id);
        packet.add("body", body);
        return packet;
    }

    private void publish(String channel, JsonObject packet) {
        backend.publish(channel, packet.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void receive(byte[] payload) {
        JsonObject packet;
        try {
            packet = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException unreadable) {
            logger.log(Level.WARNING, "Unreadable island bus message dropped", unreadable);
            return;
        }
        String type = packet.get("type").getAsString();
        String origin = packet.get("origin").getAsString();
        switch (packet.get("kind").getAsString()) {
            case "message" -> {
                Envelope envelope = new Envelope(origin, packet.getAsJsonObject("body"));
                for (Consumer<Envelope> handler : messages.getOrDefault(type, List.of())) {
                    try {
                        handler.accept(envelope);
                    } catch (RuntimeException error) {
                        logger.log(Level.WARNING, "Island message handler for " + type + " failed", error);
                    }
                }
            }
            case "request" -> answer(type, origin, packet.get("id").getAsString(), packet.getAsJsonObject("body"));
            case "reply" -> {
                // A reply whose id is no longer pending, for instance one that arrives after the
                // timeout, is ignored.
                CompletableFuture<JsonObject> reply = pending.get(packet.get("id").getAsString());
                if (reply == null) return;
                // A reason means the remote handler failed; its name is mapped back with
                // Reason.valueOf, and the detail is optional.
                if (packet.has("reason")) {
                    reply.completeExceptionally(new IslandOperationException(
                            IslandOperationException.Reason.valueOf(packet.get("reason").getAsString()),
                            packet.has("detail") ? packet.get("detail").getAsString() : null));
                } else {
                    reply.complete(packet.getAsJsonObject("body"));
                }
            }
            // Packets of any other kind are ignored.
            default -> { }
        }
    }

    private void answer(String type, String origin, String id, JsonObject body) {
        Function<JsonObject, CompletableFuture<JsonObject>> handler = requests.get(type);
        CompletableFuture<JsonObject> work;
        if (handler == null) {
            // With no handler for the type, the reply is INTERNAL, so the requester hears back at
            // once instead of waiting out the timeout.
            work = CompletableFuture.failedFuture(
                    new IslandOperationException(IslandOperationException.Reason.INTERNAL, "No handler for " + type));
        } else {
            try {
                work = handler.apply(body);
            } catch (RuntimeException error) {
                // A handler that throws directly still produces a reply, so the requester is not
                // left waiting.
                work = CompletableFuture.failedFuture(error);
            }
        }
        // The reply is published whenever the work finishes, on whichever thread completes it,
        // back on the requester's own channel.
        work.whenComplete((result, error) -> {
            // Failed work has a null result, so the body becomes an empty object and the error
            // fields sit beside it.
            JsonObject reply = packet("reply", type, id, result == null ? new JsonObject() : result);
            if (error != null) {
                IslandOperationException cause = IslandOperationException.unwrap(error);
                reply.addProperty("reason", cause.reason().name());
                // The detail is added only when the exception has a message, which matches the
                // optional detail read in receive.
                if (cause.getMessage() != null) reply.addProperty("detail", cause.getMessage());
            }
            publish(channel(origin), reply);
        });
    }
}
