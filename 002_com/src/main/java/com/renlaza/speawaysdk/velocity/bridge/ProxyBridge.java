/*
 * Runs the proxy end of a plugin-message protocol on one channel. Backends announce themselves
 * with HELLO; each is recorded with its capabilities and answered with a WELCOME that carries its
 * merged state, and later changes reach it as STATE frames. Calls go out as CALL frames with a
 * request id, while a future waits in pending until a matching REPLY, a timeout or shutdown
 * completes it. State has two layers, global and per server, which effectiveState merges so the
 * per-server value wins. start must run before frames can arrive, and shutdown fails every
 * outstanding call.
 */
package com.renlaza.speawaysdk.velocity.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.renlaza.speawaysdk.bridge.BridgeFrame;
import com.renlaza.speawaysdk.bridge.BridgeJson;
import com.renlaza.speawaysdk.bridge.BridgeProtocol;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The proxy half of the bridge: speaks to backend servers running RenlazaSDK over the plugin
 * messaging channel, keeps state shared with those servers, and routes capability calls to them.
 */
public final class ProxyBridge {

    /**
     * Set by install and start and cleared only by this bridge's own shutdown; volatile so get and
     * find on other threads see the latest value.
     */
    private static volatile ProxyBridge instance;

    /**
     * Milliseconds a call waits for its REPLY before its future fails with a TimeoutException.
     */
    private static final long REQUEST_TIMEOUT = BridgeProtocol.CALL_TIMEOUT_MILLIS;

    private final ProxyServer proxy;
    private final Object plugin;
    private final Logger logger;

    private final MinecraftChannelIdentifier channel =
            MinecraftChannelIdentifier.from("renlaza:bridge");

    /**
     * Keyed by the backend's server-info name; an entry exists from a protocol-1 HELLO until
     * shutdown or a later mismatched HELLO.
     */
    private final Map<String, BridgeServer> servers = new ConcurrentHashMap<>();
    /** State applied to every server. */
    private final Map<String, JsonElement> globalState = new ConcurrentHashMap<>();
    /** State applied to one server only, layered over the global. */
    private final Map<String, Map<String, JsonElement>> serverState = new ConcurrentHashMap<>();
    /**
     * Futures of calls awaiting a REPLY, keyed by request id; an entry leaves on reply, timeout,
     * failed send or shutdown.
     */
    private final Map<Long, CompletableFuture<JsonElement>> pending = new ConcurrentHashMap<>();
    private final List<Consumer<BridgeServer>> readyListeners = new CopyOnWriteArrayList<>();
    /**
     * Incremented before use, so call ids start at 1 and 0 stays free for frames that expect no
     * reply.
     */
    private final AtomicLong nextRequestId = new AtomicLong();

    public ProxyBridge(ProxyServer proxy, Object plugin, Logger logger) {
        this.proxy = proxy;
        this.plugin = plugin;
        this.logger = logger;
    }

    /** The running bridge of this proxy. */
    public static ProxyBridge get() {
        // Reads the volatile field once, so the null check and the return see the same bridge.
        ProxyBridge current = instance;
        if (current == null) {
            throw new IllegalStateException("RenlazaSDK proxy bridge is not running");
        }
        return current;
    }

    public static Optional<ProxyBridge> find() {
        return Optional.ofNullable(instance);
    }

    /** Claim the single shared instance. */
    public void install() {
        // Only publishes the instance; no channel or listener is registered here.
        instance = this;
    }

    /** Open the channel and start listening. */
    public void start() {
        // Registering the channel and this listener is what lets onPluginMessage receive frames;
        // the instance is published only after both are in place.
        proxy.getChannelRegistrar().register(channel);
        proxy.getEventManager().register(plugin, this);
        instance = this;
    }

    /** Stop listening and close the channel. */
    public void shutdown() {
        // The shared instance is cleared only if it still points here, so shutting down a replaced
        // bridge leaves the newer one reachable.
        if (instance == this) {
            instance = null;
        }
        proxy.getEventManager().unregisterListener(plugin, this);
        proxy.getChannelRegistrar().unregister(channel);
        // Completing each future also runs its removal hook; the clear then drops anything left.
        // Global and per-server state survive, so a restarted bridge still welcomes servers with
        // them.
        pending.values().forEach(future -> future.completeExceptionally(
                new BridgeException("proxy shutting down")));
        pending.clear();
        servers.clear();
        readyListeners.clear();
    }

    public Optional<BridgeServer> server(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    /** Every server that has greeted this proxy, in no particular order. */
    public Collection<BridgeServer> servers() {
        // A snapshot copy: later greetings or a shutdown do not change a collection already
        // returned.
        return List.copyOf(servers.values());
    }

    public boolean supports(String server, String capability) {
        BridgeServer found = servers.get(server);
        // A server that never greeted, or was dropped, reports false instead of throwing.
        return found != null && found.supports(capability);
    }

    /** Whether the server the player is on offers the capability. */
    public boolean supports(Player player, String capability) {
        // A player who is between servers has no current connection and gets false.
        return player.getCurrentServer()
                .map(connection -> supports(connection.getServerInfo().getName(), capability))
                .orElse(false);
    }

    /** Run the listener for every server that greets this proxy. */
    public void onServerReady(Consumer<BridgeServer> listener) {
        // Listeners run in onHello only for greetings received after they were added; servers
        // already greeted are not replayed.
        readyListeners.add(listener);
    }

    public void removeServerReadyListener(Consumer<BridgeServer> listener) {
        readyListeners.remove(listener);
    }

    /**
     * Share a state value across the whole network.
     *
     * <p>Pass {@code null} to remove it.
     */
    public void setState(String key, JsonElement value) {
        // A JSON null counts as removal, just like a Java null.
        if (isEmpty(value)) {
            globalState.remove(key);
        } else {
            globalState.put(key, value.deepCopy());
        }
        // Servers that hold their own value for the key keep it, so only servers reading the
        // global value get a push. For example, setting x globally while server A overrides x
        // pushes to every server except A. After a removal the pushed value is null.
        for (BridgeServer server : servers.values()) {
            Map<String, JsonElement> own = serverState.get(server.name());
            if (own == null || !own.containsKey(key)) {
                pushState(server.name(), key, effectiveState(server.name()).get(key));
            }
        }
    }

    /** Share a state value with one server only; it overrides the global value for that key. */
    public void setState(String server, String key, JsonElement value) {
        // The per-server map is created even for a server that has not greeted, so the value is
        // kept and goes out in that server's later WELCOME.
        Map<String, JsonElement> own =
                serverState.computeIfAbsent(server, name -> new ConcurrentHashMap<>());
        if (isEmpty(value)) {
            own.remove(key);
        } else {
            own.put(key, value.deepCopy());
        }
        // The merged value is pushed, so removing a server's override sends the global value
        // again, or null if there is none.
        if (servers.containsKey(server)) {
            pushState(server, key, effectiveState(server).get(key));
        }
    }

    /** Global state layered under this server's own, which wins. */
    Map<String, JsonElement> effectiveState(String server) {
        // Built fresh on each call; e.g. global {a:1, b:2} with own {b:3} gives {a:1, b:3}.
        Map<String, JsonElement> effective = new HashMap<>(globalState);
        Map<String, JsonElement> own = serverState.get(server);
        if (own != null) {
            effective.putAll(own);
        }
        return effective;
    }

    private void pushState(String server, String key, JsonElement value) {
        // STATE frames use request id 0 and the key as their name; a removal travels as JSON null.
        BridgeFrame frame = new BridgeFrame(
                BridgeFrame.Type.STATE, 0, key, BridgeJson.write(value == null ? JsonNull.INSTANCE : value)
        );
        // Plugin messages need a player connection, so the push is skipped and not queued when
        // nobody is on that server.
        anyConnection(server).ifPresent(connection -> send(connection, frame));
    }

    /**
     * Call a capability on the server a player is on.
     *
     * <p>Fails when the player is on no server, or on one that does not offer the capability —
     * there is never a quiet wrong answer.
     */
    public CompletableFuture<JsonElement> call(Player player, String capability, JsonObject args) {
        Optional<ServerConnection> current = player.getCurrentServer();
        if (current.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new BridgeException(player.getUsername() + " is not on a server"));
        }
        String server = current.get().getServerInfo().getName();
        if (!supports(server, capability)) {
            return CompletableFuture.failedFuture(
                    new BridgeException(server + " does not offer " + capability));
        }

        long id = nextRequestId.incrementAndGet();
        CompletableFuture<JsonElement> future = new CompletableFuture<>();
        // The future is registered before the frame is sent so that a fast REPLY finds it.
        // orTimeout fails it after REQUEST_TIMEOUT, and any completion removes the entry.
        pending.put(id, future);
        future.orTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .whenComplete((reply, error) -> pending.remove(id));

        // If the frame is over the size limit or the connection refuses it, the future fails at
        // once, and the completion hook takes it out of pending.
        if (!send(current.get(), new BridgeFrame(
                BridgeFrame.Type.CALL, id, capability, writeArgs(args)
        ))) {
            future.completeExceptionally(
                    new BridgeException("could not send " + capability + " to " + server));
        }
        return future;
    }

    /**
     * Send a capability call without waiting for a reply. Returns whether it could be sent —
     * {@code false} when the player's server runs no bridge or does not offer it.
     */
    public boolean send(Player player, String capability, JsonObject args) {
        Optional<ServerConnection> current = player.getCurrentServer();
        if (current.isEmpty() || !supports(current.get().getServerInfo().getName(), capability)) {
            return false;
        }
        // Id 0 marks a call that wants no reply; onReply never matches it because real ids start
        // at 1.
        return send(current.get(), new BridgeFrame(
                BridgeFrame.Type.CALL, 0, capability, writeArgs(args)
        ));
    }

    private static String writeArgs(JsonObject args) {
        // A null argument object goes out as {}.
        return BridgeJson.write(args == null ? new JsonObject() : args);
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Messages on other channels are left for other listeners.
        if (!event.getIdentifier().equals(channel)) {
            return;
        }
        // Bridge messages are never forwarded on.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // A frame sent by a player's client is still marked handled, so it is consumed and then
        // dropped.
        if (!(event.getSource() instanceof ServerConnection connection)) {
            return;
        }
        // Data that cannot be decoded comes back as null and is ignored.
        BridgeFrame frame = BridgeFrame.decode(event.getData());
        if (frame == null) {
            return;
        }
        // The proxy acts only on HELLO and REPLY; any other frame type from a backend is ignored.
        switch (frame.type()) {
            case HELLO -> onHello(connection, frame);
            case REPLY -> onReply(frame);
            default -> {
            }
        }
    }

    private void onHello(ServerConnection connection, BridgeFrame frame) {
        BridgeJson.Hello hello = BridgeJson.read(frame.json(), BridgeJson.Hello.class);
        if (hello == null) {
            return;
        }
        String server = connection.getServerInfo().getName();

        // A mismatched protocol removes any earlier entry, so supports and call stop routing to a
        // server that greeted again with a different protocol.
        if (hello.protocol() != BridgeProtocol.VERSION) {
            servers.remove(server);
            logger.warning("Server '" + server + "' runs RenlazaSDK " + hello.sdkVersion()
                    + " with bridge protocol " + hello.protocol() + "; this proxy speaks "
                    + BridgeProtocol.VERSION + ". Update RenlazaSDK on both so they match.");
            return;
        }

        BridgeServer entry = new BridgeServer(
                server, hello.protocol(), hello.sdkVersion(),
                new HashSet<>(hello.capabilities()), Instant.now()
        );
        // A repeated HELLO from the same server replaces its entry with fresh capabilities and
        // time, and the server is welcomed and announced again.
        servers.put(server, entry);

        // Send the server its whole effective state in one welcome.
        BridgeJson.Welcome welcome = new BridgeJson.Welcome(server, effectiveState(server));
        // The WELCOME goes back on the connection the HELLO came from.
        send(connection, new BridgeFrame(
                BridgeFrame.Type.WELCOME, 0, "", BridgeJson.write(welcome)
        ));

        // Each listener runs on its own: one that throws is logged and the rest still run.
        for (Consumer<BridgeServer> listener : readyListeners) {
            try {
                listener.accept(entry);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Bridge ready listener failed for " + server, e);
            }
        }
    }

    private void onReply(BridgeFrame frame) {
        // The entry is removed first, so a duplicate REPLY, or one arriving after the timeout,
        // finds nothing and is dropped.
        CompletableFuture<JsonElement> future = pending.remove(frame.requestId());
        if (future == null) {
            return;
        }
        JsonElement reply = BridgeJson.parse(frame.json());
        // The frame name carries the status. "ok" completes the call with the parsed body; any
        // other name fails it, using the body as the message when it is a plain value, e.g. a
        // string body "missing" gives BridgeException("missing").
        if ("ok".equals(frame.name())) {
            future.complete(reply);
        } else {
            String detail = reply.isJsonPrimitive() ? reply.getAsString() : "backend error";
            future.completeExceptionally(new BridgeException(detail));
        }
    }

    private Optional<ServerConnection> anyConnection(String server) {
        // Uses the connection of the first player found on that server; the result is empty when
        // the server is unregistered or has no players.
        return proxy.getServer(server).flatMap(registered -> registered.getPlayersConnected()
                .stream()
                .map(player -> player.getCurrentServer())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(connection -> connection.getServerInfo().getName().equals(server))
                .findFirst());
    }

    private boolean send(ServerConnection connection, BridgeFrame frame) {
        byte[] data = frame.encode();
        // The size is checked after encoding; a frame over 32000 bytes is logged and counts as a
        // failed send.
        if (data.length > BridgeProtocol.MAX_TO_BACKEND_BYTES) {
            logger.warning("Bridge " + frame.type() + " '" + frame.name() + "' is " + data.length
                    + " bytes, over the " + BridgeProtocol.MAX_TO_BACKEND_BYTES + " byte limit; not sent.");
            return false;
        }
        return connection.sendPluginMessage(channel, data);
    }

    private static boolean isEmpty(JsonElement value) {
        return value == null || value.isJsonNull();
    }
}
