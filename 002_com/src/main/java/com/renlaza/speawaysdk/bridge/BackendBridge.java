/*
 * Runs the backend half of a request/reply and state-mirroring link with the proxy over one
 * plugin-message channel. start loads the BridgeStateStore, registers the channel in both
 * directions and registers this object for events. Join and channel-registration events lead to
 * sendHello, and the retry timer keeps sending it through any listening player until onWelcome
 * sets welcomed. Incoming frames are decoded by BridgeFrame and dispatched: WELCOME replaces the
 * store, STATE updates one topic, and CALL runs a BridgeCapability and answers with a REPLY.
 * Changing capabilities or features after a welcome clears welcomed, so the next hello carries the
 * full list again.
 */
package com.renlaza.speawaysdk.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;

/**
 * The Bukkit side of the Backend Bridge. Holds the connection to the Renlaza
 * proxy plugin over Bukkit's plugin-message channel, mirrors the proxy's
 * state, and answers the proxy's calls by running the local capability
 * handlers.
 *
 * <h3>Lifecycle</h3>
 *
 * The channel rides a player connection, so the bridge can only speak while
 * a player is online. The bridge keeps the state it has learned across
 * player disconnects; only an empty server forgets its link.
 * {@link #start()} loads the saved state and wires the messenger and its
 * events; the HELLO goes out when a player registers the channel, and is
 * retried once a second after a join until a WELCOME arrives. Registering a
 * capability or advertising a feature after a welcome re-offers the hello.
 *
 * <h3>Threading</h3>
 *
 * Bukkit plugin-message callbacks fire on the main thread, so state
 * listeners and capability handlers run there. Replies are matched to their
 * call by request id.
 */
public final class BackendBridge implements PluginMessageListener, Listener {

    /** Period between HELLO retries. */
    private static final long RETRY_PERIOD_TICKS = 20L;
    /** Number of HELLO retries before giving up. */
    private static final int MAX_RETRIES = 15;

    private final Plugin plugin;
    private final Logger logger;
    private final String sdkVersion;
    private final BridgeStateStore store;

    /**
     * Keyed by capability name, so registering a name again replaces its handler. Concurrent maps
     * allow registration from another thread while calls are dispatched.
     */
    private final Map<String, BridgeCapability> capabilities = new ConcurrentHashMap<>();
    /**
     * Names with no handler. They are merged into the hello list, but onCall looks only in
     * capabilities, so a call naming a feature gets an unsupported reply.
     */
    private final Set<String> features = ConcurrentHashMap.newKeySet();
    /**
     * Per topic, a copy-on-write list, so notifyState can iterate while onState appends.
     */
    private final Map<String, List<BiConsumer<String, JsonElement>>> stateListeners =
            new ConcurrentHashMap<>();

    /**
     * True from a valid WELCOME until the last player quits, shutdown runs, or a capability or
     * feature change forces a new hello.
     */
    private volatile boolean welcomed;

    /**
     * Non-null exactly while the retry timer is scheduled. greetSoon checks it to avoid a second
     * timer, and cancelRetry clears it.
     */
    private BukkitTask retryTask;
    /**
     * Counts timer runs in the current retry loop; greetSoon resets it to 0.
     */
    private int retries;

    /**
     * Creates a bridge; call {@link #start()}.
     *
     * @param stateFile where the proxy's state is persisted across restarts
     * @param sdkVersion reported to the proxy in the hello
     */
    public BackendBridge(final Plugin plugin, final Path stateFile, final String sdkVersion) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.sdkVersion = sdkVersion;
        // Created empty here; nothing is read until start calls load.
        this.store = new BridgeStateStore(stateFile);
    }

    /** Loads the saved state and registers the channel, the messenger, and the greeting triggers. */
    public void start() {
        try {
            // load clears memory before reading, so a read failure leaves the store empty and the
            // next welcome fills it.
            store.load();
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Could not read saved proxy bridge state; starting empty.", e);
        }

        // Outgoing registration is what lets sendPluginMessage use the channel. Incoming
        // registration is what routes frames to onPluginMessageReceived.
        plugin.getServer().getMessenger()
                .registerOutgoingPluginChannel(plugin, BridgeProtocol.CHANNEL);
        plugin.getServer().getMessenger()
                .registerIncomingPluginChannel(plugin, BridgeProtocol.CHANNEL, this);
        // Registers the three MONITOR handlers below, which drive greeting and forgetting.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Cancels the greeting retry, unregisters events and the messenger, and
     * clears capabilities, features and state listeners (the store keeps its
     * last persisted copy). Call on plugin disable.
     */
    public void shutdown() {
        // Cancelled first so no timer run can send a hello after the channel is unregistered.
        cancelRetry();
        HandlerList.unregisterAll(this);
        plugin.getServer().getMessenger()
                .unregisterIncomingPluginChannel(plugin, BridgeProtocol.CHANNEL, this);
        plugin.getServer().getMessenger()
                .unregisterOutgoingPluginChannel(plugin, BridgeProtocol.CHANNEL);
        capabilities.clear();
        features.clear();
        stateListeners.clear();
        // isConnected now reports false, and a later start greets again from scratch.
        welcomed = false;
    }

    /**
     * Registers a capability handler and makes sure the (current or next)
     * proxy learns about it: if a welcome has already happened, the bridge
     * re-offers the hello.
     *
     * @param name capability identifier, e.g. one of the
     *     {@link BridgeCapabilities} constants; replaces any previous handler
     *     for the name
     * @param handler runs for every inbound call of that name
     *     (see the threading notes on {@link BackendBridge})
     */
    public void registerCapability(final String name, final BridgeCapability handler) {
        // Stored before the welcomed check, so the hello that greetSoon sends already contains the
        // new name.
        capabilities.put(name, handler);
        if (welcomed) {
            // With welcomed cleared, a new retry loop, or one already running, keeps sending
            // hellos until the proxy welcomes again.
            welcomed = false;
            greetSoon();
        }
    }

    /** Unregisters a capability handler. */
    public void unregisterCapability(final String name) {
        // Does not re-greet, so the proxy keeps the name until the next hello; calls for it get an
        // unsupported reply meanwhile.
        capabilities.remove(name);
    }

    /**
     * Advertises a descriptive feature to the proxy. Duplicates are ignored;
     * advertising after a welcome triggers a re-offer so the proxy learns
     * about it.
     *
     * @param name feature identifier
     */
    public void advertise(final String name) {
        // add returns false for a name already present, so advertising a known name again never
        // re-greets.
        if (features.add(name) && welcomed) {
            welcomed = false;
            greetSoon();
        }
    }

    /** Registered capability names plus advertised features. */
    public Set<String> capabilities() {
        // The TreeSet sorts the names and merges duplicates: a capability and a feature both named
        // sound.play appear once. Set.copyOf returns an immutable set.
        final Set<String> names = new TreeSet<>(capabilities.keySet());
        names.addAll(features);
        return Set.copyOf(names);
    }

    /**
     * Listens for a proxy state value, firing for the current value (before
     * this returns) and every later change.
     *
     * @param topic topic to observe
     * @param listener receives the topic and its value
     */
    public void onState(final String topic,
            final BiConsumer<String, JsonElement> listener) {
        // The listener is appended before the immediate call below, so it also receives every
        // later change.
        stateListeners.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>())
                .add(listener);
        // Runs on the caller's thread with the stored value, JSON null for a topic never reported.
        listener.accept(topic, store.get(topic));
    }

    /** The latest remembered proxy state value; JSON null for a topic the proxy never reported. */
    public JsonElement state(final String topic) {
        return store.get(topic);
    }

    /** The server name the proxy assigned at the last welcome, if the bridge ever connected. */
    public Optional<String> serverName() {
        return store.serverName();
    }

    /** @return whether a WELCOME has been received in this connection. */
    public boolean isConnected() {
        return welcomed;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegisterChannel(final PlayerRegisterChannelEvent event) {
        /* The channel now has a carrier: offer the hello. */
        if (BridgeProtocol.CHANNEL.equals(event.getChannel()) && !welcomed) {
            // Sends through the registering player directly, since that player is known to listen
            // on the channel.
            sendHello(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        /* A player is online now; offer the hello once the channel registration has been processed. */
        if (!welcomed) {
            // Goes through the retry loop rather than sending now, because at join the client may
            // not have registered the channel yet. The first run comes one tick later.
            greetSoon();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        /* The quitting player is still counted, so this is the last one leaving: only an
           empty server forgets its link. The state stays until the next welcome replaces it,
           and a player joining again re-sends the offer. */
        if (plugin.getServer().getOnlinePlayers().size() <= 1) {
            // With two players online, the one quitting sees a size of 2 and the link stays. With
            // one player online the size is 1 and the link is dropped.
            welcomed = false;
            cancelRetry();
        }
    }

    /** Schedules the greeting retry loop; deduplicated by the task slot. */
    private synchronized void greetSoon() {
        // A loop already running is reused; it reads welcomed on every run, so it also serves the
        // new request.
        if (retryTask != null) {
            return;
        }
        // Starts counting again for this loop; the first run comes after 1 tick, then one every
        // RETRY_PERIOD_TICKS.
        retries = 0;
        retryTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The pre-increment counts this run. Runs 1 to 15 may send, and run 16 cancels, so a
            // loop sends at most 15 hellos over roughly 15 seconds.
            if (welcomed || ++retries > MAX_RETRIES) {
                cancelRetry();
                return;
            }
            // With no listening player the run sends nothing but still counts toward the limit.
            channelCarrier().ifPresent(this::sendHello);
        }, 1L, RETRY_PERIOD_TICKS);
    }

    private synchronized void cancelRetry() {
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    /** Any online player with the channel registered can carry our messages. */
    private Optional<? extends Player> channelCarrier() {
        // The first listening player found is used; any player listening on the channel will do.
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> player.getListeningPluginChannels()
                        .contains(BridgeProtocol.CHANNEL))
                .findFirst();
    }

    private void sendHello(final Player via) {
        // Copied into a mutable list because capabilities() returns an immutable set.
        final List<String> names = new ArrayList<>(capabilities());
        names.sort(String::compareTo);
        final BridgeJson.Hello hello =
                new BridgeJson.Hello(BridgeProtocol.VERSION, sdkVersion, names);
        // HELLO uses request id 0 and an empty name; all its data is in the JSON payload.
        send(via, new BridgeFrame(BridgeFrame.Type.HELLO, 0, "", BridgeJson.write(hello)));
    }

    @Override
    public void onPluginMessageReceived(final String channel, final Player player,
            final byte[] message) {
        // The listener is registered only for this channel, so this guard only ever filters
        // unexpected input.
        if (!BridgeProtocol.CHANNEL.equals(channel)) {
            return;
        }
        final BridgeFrame frame = BridgeFrame.decode(message);
        // Short, wrong-version or malformed input decodes to null and is ignored without a reply.
        if (frame == null) {
            return;
        }
        switch (frame.type()) {
            case WELCOME -> onWelcome(frame);
            case STATE -> onStateFrame(frame);
            case CALL -> onCall(player, frame);
            default -> { } /* HELLO/REPLY carry no meaning coming from the proxy */
        }
    }

    /** Install the snapshot, then announce exactly the topics the snapshot changed. */
    private void onWelcome(final BridgeFrame frame) {
        final BridgeJson.Welcome welcome = BridgeJson.read(frame.json(), BridgeJson.Welcome.class);
        // Nothing changes, so welcomed stays false and any running retry loop keeps sending
        // hellos.
        if (welcome == null || welcome.serverName() == null || welcome.serverName().isBlank()) {
            return; /* protocol violation: stay unwelcomed and retry */
        }
        /* Only topics that differ from the stored state are announced. */
        final Set<String> changed = store.replaceAll(welcome.serverName(), welcome.state());
        // The flag, the retry loop and the file are updated before listeners run, so a listener
        // calling isConnected sees true.
        welcomed = true;
        cancelRetry();
        persist();
        changed.forEach(this::notifyState);
        logger.fine("Proxy bridge connected as '" + welcome.serverName() + "'.");
    }

    private void onStateFrame(final BridgeFrame frame) {
        // A STATE frame without a topic name is dropped.
        if (frame.name().isEmpty()) {
            return;
        }
        // parse turns malformed text into JSON null, which put treats as removal. Listeners and
        // the save run only when put reports a change, so the same value sent twice notifies once.
        if (store.put(frame.name(), BridgeJson.parse(frame.json()))) {
            persist();
            notifyState(frame.name());
        }
    }

    private void onCall(final Player via, final BridgeFrame frame) {
        // Only registered capabilities are looked up here; advertised features have no entry.
        final BridgeCapability handler = capabilities.get(frame.name());
        if (handler == null) {
            /* Answer, not time out. */
            reply(via, frame.requestId(), false,
                    new JsonPrimitive("unsupported capability: " + frame.name()));
            return;
        }

        final JsonElement parsed = BridgeJson.parse(frame.json());
        // Any payload that is not an object, including JSON null or an array, becomes an empty
        // object, so handlers never see null args.
        final JsonObject args = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        try {
            // Runs on the thread that delivered the message. The reply goes back through the same
            // player that carried the call.
            final JsonElement result = handler.handle(via, args);
            // A null result is sent as JSON null, so the payload text is null.
            reply(via, frame.requestId(), true, result == null ? JsonNull.INSTANCE : result);
        } catch (final Exception e) {
            logger.log(Level.FINE, "Bridge capability " + frame.name() + " failed", e);
            // An exception without a message reports its simple class name; a bare
            // NullPointerException sends NullPointerException.
            final String message = e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage();
            reply(via, frame.requestId(), false, new JsonPrimitive(message));
        }
    }

    private void reply(final Player via, final long requestId, final boolean ok,
            final JsonElement payload) {
        if (requestId == 0) {
            return; /* fire-and-forget: a reply would match nothing */
        }
        // The name slot carries the status, ok or error, and the payload is the result or the
        // error text.
        send(via, new BridgeFrame(BridgeFrame.Type.REPLY, requestId,
                ok ? BridgeFrame.REPLY_OK : BridgeFrame.REPLY_ERROR, BridgeJson.write(payload)));
    }

    private void notifyState(final String topic) {
        // A topic nobody observes needs no work.
        final List<BiConsumer<String, JsonElement>> listeners = stateListeners.get(topic);
        if (listeners == null) {
            return;
        }
        // The store is read once, so every listener gets the same value, or JSON null after a
        // removal.
        final JsonElement value = store.get(topic);
        for (final BiConsumer<String, JsonElement> listener : listeners) {
            try {
                listener.accept(topic, value);
            } catch (final RuntimeException e) {
                logger.log(Level.WARNING, "Bridge state listener for '" + topic + "' failed", e);
            }
        }
    }

    private void persist() {
        try {
            // A failed save is logged; memory keeps the new state and the next successful save
            // writes it.
            store.save();
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Could not save proxy bridge state", e);
        }
    }

    private void send(final Player via, final BridgeFrame frame) {
        final byte[] bytes = frame.encode();
        // The limit applies to the whole encoded frame, header included. An oversized frame is
        // logged and dropped, so that request gets no reply.
        if (bytes.length > BridgeProtocol.MAX_TO_PROXY_BYTES) {
            logger.warning("Bridge reply too large (" + bytes.length + " bytes); dropped.");
            return;
        }
        via.sendPluginMessage(plugin, BridgeProtocol.CHANNEL, bytes);
    }
}
