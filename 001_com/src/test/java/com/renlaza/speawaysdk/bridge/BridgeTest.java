/*
 * Runs a Velocity proxy and a Paper backend in one JVM, joined by the renlaza:bridge
 * plugin-message channel, and checks the bridge end to end: greeting, mirrored state, messages,
 * placeholders, glyphs and errors. Each test gets fresh hosts from start(): the proxy loads its
 * plugins, then startPaper boots the backend and registers it as "lobby", and stop() tears both
 * down. Frames between the hosts move only when settle() flushes both, so an assertion on the far
 * side comes after settle() or connect(), which settles itself. A handler on the RenlazaSDK logger
 * gathers records for logged() and snapshots held() at the disable message.
 */
package com.renlaza.speawaysdk.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nexomc.nexo.NexoPlugin;
import com.nexomc.nexo.fonts.Glyph;
import com.renlaza.speawaysdk.skin.SkinHost;
import com.renlaza.speawaysdk.velocity.bridge.BridgeGlyph;
import com.renlaza.speawaysdk.velocity.bridge.BridgeServer;
import com.renlaza.speawaysdk.velocity.bridge.ProxyBridge;
import com.renlaza.speawaysdk.velocity.bridge.SdkCapabilities;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.title.Title;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.mojang.MojangServer;
import standin.paper.PaperServer;
import standin.paper.Shown;
import standin.velocity.ProxyPlayer;
import standin.velocity.VelocityHost;

/** The proxy (RenlazaSDKVelocity, Velocity stand-in) and a backend (RenlazaSDK, Paper stand-in) linked in one JVM. */
class BridgeTest {

    /** A plug-in named Nexo that is not the Nexo the reader knows. */
    public static final class Unknown extends JavaPlugin {
    }

    /** %bridgetest_name% gives the player's name, %bridgetest_big% a text too large to send back. */
    private static final PlaceholderExpansion EXPANSION = new PlaceholderExpansion() {
        @Override public String getIdentifier() { return "bridgetest"; }
        @Override public String getAuthor() { return "test"; }
        @Override public String getVersion() { return "1"; }

        @Override public String onRequest(OfflinePlayer player, String params) {
            // "big" returns 1,000,001 characters, which pushes the reply past the backend's size
            // limit; any other parameter gives the player's name, so %bridgetest_name% becomes
            // "Alice".
            return params.equals("big") ? "y".repeat(1_000_001) : player.getName();
        }
    };

    /**
     * JUnit gives each test a fresh directory; the proxy and Paper each use a subfolder, and the
     * backend's bridge-state.json lands under it.
     */
    @TempDir Path dir;
    /**
     * Started when the test instance is built, so once per test; it is closed in the finally block
     * of stop().
     */
    private final MojangServer mojang = MojangServer.start();
    private PaperServer paper;
    private JavaPlugin sdk;
    /**
     * Replaced on every startPaper call, so after a Paper restart it points at the new instance.
     */
    private BackendBridge backend;
    private VelocityHost proxy;
    /**
     * A copy-on-write list, so the handler can add records while a test streams over them.
     */
    private final List<LogRecord> logs = new CopyOnWriteArrayList<>();
    /**
     * Set only in the first test, from the task that paper.join scheduled; while it is null,
     * held() reports no pending retry.
     */
    private BukkitTask retry;
    /** {@link #held()} at RenlazaSDK's last onDisable log line, before the host cleans up. */
    private volatile List<Boolean> atDisable;
    /** Held strongly: java.util.logging keeps loggers only weakly. */
    private static final Logger SDK_LOG = Logger.getLogger("RenlazaSDK");
    /**
     * Stores every record; on the exact message "RenlazaSDK disabled." it snapshots held(),
     * showing what the plugin still held before the host's own cleanup ran.
     */
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) {
            logs.add(record);
            if ("RenlazaSDK disabled.".equals(record.getMessage())) atDisable = held();
        }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @BeforeEach
    void start() throws Exception {
        // FINE lets the "Disabled." record logged at that level reach the handler; stop() resets
        // the level with null, so the logger inherits again.
        SDK_LOG.setLevel(Level.FINE);
        SDK_LOG.addHandler(capture);
        // The proxy starts first, because startPaper registers the backend with it.
        proxy = VelocityHost.start(dir.resolve("proxy"));
        proxy.loadPlugins(getClass().getClassLoader());
        startPaper();
    }

    @AfterEach
    void stop() throws Exception {
        // The finally block runs even when a host fails to stop, so the static expansion and the
        // handler on the shared logger never carry over into the next test.
        try {
            proxy.stop();
            paper.stop();
        } finally {
            mojang.close();
            EXPANSION.unregister();
            SDK_LOG.removeHandler(capture);
            SDK_LOG.setLevel(null);
        }
    }

    /** Paper with RenlazaSDK (skins.yml on the local Mojang stand-in), the proxy's "lobby". */
    private void startPaper() throws Exception {
        paper = SkinHost.start(dir.resolve("paper"), mojang);
        sdk = (JavaPlugin) paper.getPluginManager().getPlugin("RenlazaSDK");
        // The bridge is taken from the listeners RenlazaSDK registered; orElseThrow fails setup if
        // none of them is a BackendBridge.
        backend = (BackendBridge) HandlerList.getRegisteredListeners(sdk).stream().map(RegisteredListener::getListener)
                .filter(BackendBridge.class::isInstance).findFirst().orElseThrow();
        // "lobby" is the server connect() joins, and the name that the state file and the error
        // messages carry.
        proxy.registerServer("lobby", paper);
    }

    /** Does RenlazaSDK hold: the bridge channel in, out, the bridge listener, a pending retry timer? */
    private List<Boolean> held() {
        var messenger = paper.getMessenger();
        // The order is incoming channel, outgoing channel, bridge listener, queued retry; after
        // enable the first test expects [true, true, true, false].
        return List.of(messenger.isIncomingChannelRegistered(sdk, "renlaza:bridge"),
                messenger.isOutgoingChannelRegistered(sdk, "renlaza:bridge"),
                HandlerList.getRegisteredListeners(sdk).stream().anyMatch(l -> l.getListener() == backend),
                retry != null && paper.getScheduler().isQueued(retry.getTaskId()));
    }

    private void enable(String yml) throws Exception {
        // The descriptor is parsed from inline YAML and the main class is loaded through the test
        // class loader.
        paper.enable(paper.loadPlugin(PluginDescriptionFile.fromYaml(yml), getClass().getClassLoader()));
    }

    private void placeholderApi() throws Exception {
        enable("name: PlaceholderAPI\nversion: 1\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin");
        // EXPANSION is static and shared by all tests, so stop() unregisters it after each one.
        EXPANSION.register();
    }

    private ProxyPlayer connect(String name) throws Exception {
        // The UUID is the offline one derived from the name, and the player lands on "lobby"; the
        // join starts the greeting, which settle() delivers.
        ProxyPlayer player = proxy.connect(name, PaperServer.offlineUuid(name), "lobby");
        settle();
        return player;
    }

    /** Lets the frames in flight between the two hosts arrive. */
    private void settle() throws Exception {
        // Each round flushes the proxy and then Paper, so a reply Paper produces is delivered in
        // the next round; three rounds cover a request, its answer and a follow-up.
        for (int i = 0; i < 3; i++) {
            proxy.flush();
            paper.flush();
        }
    }

    private boolean logged(Level level, String regex) {
        // matches() must cover the whole raw message, so a pattern has to spell out the full text.
        return logs.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().matches(regex));
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        // The three-second bound makes a future that never completes fail the test with a
        // TimeoutException instead of hanging it.
        return future.get(3, TimeUnit.SECONDS);
    }

    private static String failure(CompletableFuture<?> future) {
        // If the future succeeds or times out, assertThrows fails, because only an
        // ExecutionException passes.
        return assertThrows(ExecutionException.class, () -> await(future)).getCause().getMessage();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private JsonObject stateFile() throws Exception {
        return json(Files.readString(dir.resolve("paper/plugins/RenlazaSDK/bridge-state.json")));
    }

    @Test
    void bothHostsStartTheBridgeGreetAndStopIt() throws Exception {
        // The version comes from RenlazaSDK's plugin descriptor.
        assertTrue(logged(Level.INFO, "Ready \\(v1\\.0\\.0\\)\\."));
        assertTrue(proxy.channelIds().contains("renlaza:bridge"));
        assertEquals(List.of(true, true, true, false), held());
        List<BridgeServer> ready = new CopyOnWriteArrayList<>();
        // The listener is added before anyone connects, so it catches the first greeting.
        ProxyBridge.get().onServerReady(ready::add);
        connect("Alice");

        // The HELLO carries what RenlazaSDK offers.
        BridgeServer lobby = ProxyBridge.get().server("lobby").orElseThrow();
        assertEquals(sdk.getPluginMeta().getVersion(), lobby.sdkVersion());
        // placeholders.resolve and glyphs.list are offered even with neither PlaceholderAPI nor
        // Nexo running; those calls then return the texts unchanged or an empty list.
        assertEquals(Set.of("glyphs.list", "joinquit.suppress", "message.send", "placeholders.resolve", "sound.play"),
                lobby.capabilities());
        assertEquals(List.of(lobby), ready);
        assertTrue(backend.isConnected());
        assertEquals("lobby", backend.serverName().orElseThrow());
        // No state has been set yet, so only the server name is saved.
        assertEquals(json("{\"server\":\"lobby\",\"state\":{}}"), stateFile());

        // The last player leaving drops the link; the next join greets again.
        proxy.disconnect("Alice");
        // No settle is needed here; the backend already counts itself disconnected.
        assertFalse(backend.isConnected());
        connect("Bob");
        assertTrue(backend.isConnected());
        // The second greeting fires onServerReady again, so ready holds two entries.
        assertEquals(2, ready.size());

        // A player with no proxy is never welcomed, so the retry timer runs when Paper disables RenlazaSDK.
        proxy.disconnect("Bob");
        // The pending tasks are snapshotted so that the task added by Dave's join, a player with
        // no proxy, can be picked out by difference.
        var before = paper.getScheduler().getPendingTasks();
        paper.join("Dave");
        retry = paper.getScheduler().getPendingTasks().stream().filter(t -> !before.contains(t)).findFirst().orElseThrow();
        paper.disable(sdk);
        // Every entry was already false at the disable log line, so RenlazaSDK released both
        // channels, its listener and the timer itself.
        assertEquals(List.of(false, false, false, false), atDisable);

        proxy.stop();
        assertTrue(logged(Level.FINE, "Disabled\\."));
        // find() returns empty where get() would throw.
        assertTrue(ProxyBridge.find().isEmpty());
        assertEquals(Set.of(), proxy.channelIds());
    }

    @Test
    void stateIsMirroredSavedAndReloadedAndHidesJoinAndQuit() throws Exception {
        connect("Alice");
        connect("Bob");
        List<JsonElement> seen = new CopyOnWriteArrayList<>();
        paper.run(() -> backend.onState("motd", (topic, value) -> seen.add(value)));
        var bridge = ProxyBridge.get();
        bridge.setState("motd", new JsonPrimitive("hi"));
        // The repeated "hi" shows up only once in seen, so an unchanged value is not delivered
        // again.
        bridge.setState("motd", new JsonPrimitive("hi"));
        bridge.setState("lobby", "motd", new JsonPrimitive("lobby only"));
        // This global value never reaches the lobby listener; the lobby-scoped value set before it
        // wins.
        bridge.setState("motd", new JsonPrimitive("global"));
        bridge.setState("gone", new JsonPrimitive(1));
        // JsonNull removes the topic, so "gone" is missing from the saved state.
        bridge.setState("gone", JsonNull.INSTANCE);
        assertTrue(SdkCapabilities.setJoinQuitHidden(true, true));
        settle();
        // The first entry, JsonNull, is motd before any value was set.
        assertEquals(List.of(JsonNull.INSTANCE, new JsonPrimitive("hi"), new JsonPrimitive("lobby only")), seen);
        assertEquals(json("{\"server\":\"lobby\",\"state\":{\"motd\":\"lobby only\","
                + "\"joinquit.suppress\":{\"join\":true,\"quit\":true}}}"), stateFile());
        proxy.disconnect("Bob");
        connect("Carol");
        List<String> shown = paper.player("Alice").shown().plainMessages();
        // Bob joined before hiding was set, so his join message still shows; his quit and Carol's
        // join come after it and are hidden.
        assertTrue(shown.contains("Bob joined the game"));
        assertFalse(shown.contains("Bob left the game"));
        assertFalse(shown.contains("Carol joined the game"));

        // With nobody on the server a change is not queued; the next welcome carries it.
        proxy.disconnect("Alice");
        proxy.disconnect("Carol");
        paper.stop();
        bridge.setState("news", new JsonPrimitive("later"));
        // The restarted backend reloads bridge-state.json, so motd is back before anyone connects,
        // but "news", set while no backend was linked, arrives only with Alice's welcome.
        startPaper();
        assertEquals(new JsonPrimitive("lobby only"), backend.state("motd"));
        assertEquals(JsonNull.INSTANCE, backend.state("news"));
        connect("Alice");
        assertEquals(new JsonPrimitive("later"), backend.state("news"));
    }

    @Test
    void messagesTitlesAndSoundsReachThePlayer() throws Exception {
        placeholderApi();
        ProxyPlayer alice = connect("Alice");
        // The final true resolves placeholders on the backend, giving "Hi Alice" with the red tag
        // gone in plain text; false leaves the action bar's %bridgetest_name% as it is.
        assertTrue(SdkCapabilities.sendMessage(alice, "chat", "<red>Hi %bridgetest_name%", true));
        assertTrue(SdkCapabilities.sendMessage(alice, "action_bar", "bar %bridgetest_name%", false));
        // The times are in ticks: 1, 2 and 3 become 50, 100 and 150 ms at 50 ms per tick.
        assertTrue(SdkCapabilities.sendTitle(alice, "Top", "<b>low", 1, 2, 3, false));
        assertTrue(SdkCapabilities.playSound(alice, "minecraft:block.note_block.pling", 0.5f, 2f));
        // "music" maps to Sound.Source.MUSIC, and the unknown "nowhere" falls back to MASTER; with
        // volume and pitch omitted, both become 1.
        assertTrue(ProxyBridge.get().send(alice, "sound.play", json("{\"key\":\"ui.button.click\",\"source\":\"music\"}")));
        assertTrue(ProxyBridge.get().send(alice, "sound.play", json("{\"key\":\"ui.button.click\",\"source\":\"nowhere\"}")));
        settle();
        Shown shown = paper.player("Alice").shown();
        assertEquals("Hi Alice", shown.plainMessages().getLast());
        assertEquals("bar %bridgetest_name%", Shown.plain(shown.actionBars().getFirst()));
        Title title = shown.titles().getFirst();
        assertEquals("Top", Shown.plain(title.title()));
        assertEquals("low", Shown.plain(title.subtitle()));
        assertEquals(Title.Times.times(Duration.ofMillis(50), Duration.ofMillis(100), Duration.ofMillis(150)), title.times());
        Key click = Key.key("ui.button.click");
        assertEquals(List.of(
                Sound.sound(Key.key("minecraft:block.note_block.pling"), Sound.Source.MASTER, 0.5f, 2f),
                Sound.sound(click, Sound.Source.MUSIC, 1f, 1f),
                Sound.sound(click, Sound.Source.MASTER, 1f, 1f)), shown.sounds());
    }

    @Test
    void placeholdersAndGlyphsComeBackOnlyWhenTheirPluginRuns() throws Exception {
        ProxyPlayer alice = connect("Alice");
        List<String> texts = List.of("a %bridgetest_name%", "b");
        // Without PlaceholderAPI the texts come back unchanged, and without Nexo there are no
        // glyphs.
        assertEquals(texts, await(SdkCapabilities.resolvePlaceholders(alice, texts)));
        assertEquals(List.of(), await(SdkCapabilities.glyphs(alice)));

        placeholderApi();
        enable("name: Nexo\nversion: 1\nmain: com.nexomc.nexo.NexoPlugin");
        NexoPlugin.instance().fontManager().add(new Glyph("smile", Key.key("nexo", "emoji"), "\uE001", List.of(":smile:")));
        assertEquals(List.of("a Alice", "b"), await(SdkCapabilities.resolvePlaceholders(alice, texts)));
        BridgeGlyph smile = new BridgeGlyph("smile", "nexo:emoji", "\uE001", List.of(":smile:"));
        // The glyph's font Key is sent as the string "nexo:emoji".
        assertEquals(List.of(smile), await(SdkCapabilities.glyphs(alice)));
        assertEquals("<font:nexo:emoji>\uE001</font>", smile.miniMessage());
    }

    @Test
    void errorsReachTheCaller() throws Exception {
        placeholderApi();
        ProxyPlayer alice = connect("Alice");
        var bridge = ProxyBridge.get();

        // joinquit.suppress is offered in the greeting, yet a direct call to it is refused; it is
        // set through mirrored state with setJoinQuitHidden.
        assertEquals("unsupported capability: joinquit.suppress", failure(bridge.call(alice, "joinquit.suppress", null)));
        // teleport is not among lobby's capabilities, so the proxy refuses the call itself, naming
        // the server.
        assertEquals("lobby does not offer teleport", failure(bridge.call(alice, "teleport", null)));
        assertEquals("invalid sound key: Bad Key", failure(bridge.call(alice, "sound.play", json("{\"key\":\"Bad Key\"}"))));
        // A null server leaves the player connected to the proxy but on no backend; sendMessage
        // then returns false instead of throwing.
        ProxyPlayer nowhere = proxy.connect("Nobody", PaperServer.offlineUuid("Nobody"), null);
        assertEquals("Nobody is not on a server", failure(bridge.call(nowhere, "sound.play", null)));
        assertFalse(SdkCapabilities.sendMessage(nowhere, "chat", "hi", false));

        // A Nexo the reader does not know gives no glyphs and one warning.
        enable("name: Nexo\nversion: 0\nmain: " + Unknown.class.getName());
        // The glyphs are asked for twice, yet the warning is counted once.
        assertEquals(List.of(), await(SdkCapabilities.glyphs(alice)));
        assertEquals(List.of(), await(SdkCapabilities.glyphs(alice)));
        assertEquals(1, logs.stream().filter(r -> r.getMessage()
                .equals("Could not read Nexo glyphs for the proxy bridge; this Nexo version may not be supported.")).count());

        // Over the size limits: a CALL the proxy does not send, a reply the backend drops.
        assertEquals("could not send placeholders.resolve to lobby",
                failure(SdkCapabilities.resolvePlaceholders(alice, List.of("x".repeat(40_000)))));
        assertTrue(logged(Level.WARNING, "Bridge CALL 'placeholders\\.resolve' is \\d+ bytes, over the 32000 byte limit; not sent\\."));
        // The reply would carry more than 1,000,001 characters, so the backend drops it, and the
        // future stays pending until the proxy stops.
        var dropped = SdkCapabilities.resolvePlaceholders(alice, List.of("%bridgetest_big%"));
        settle();
        assertTrue(logged(Level.WARNING, "Bridge reply too large \\(\\d+ bytes\\); dropped\\."));
        assertFalse(dropped.isDone());

        // A backend speaking another protocol is dropped.
        paper.player("Alice").sendPluginMessage(sdk, "renlaza:bridge",
                new BridgeFrame(BridgeFrame.Type.HELLO, 0, "", "{\"protocol\":2,\"sdkVersion\":\"9\",\"capabilities\":[]}").encode());
        settle();
        assertTrue(bridge.server("lobby").isEmpty());
        assertTrue(logged(Level.WARNING, "Server 'lobby' runs RenlazaSDK 9 with bridge protocol 2; this proxy speaks 1\\."
                + " Update RenlazaSDK on both so they match\\."));

        // The proxy stops: the pending call fails, and the helpers find no bridge.
        proxy.stop();
        // Stopping the proxy fails the call still pending since the dropped reply.
        assertEquals("proxy shutting down", failure(dropped));
        assertFalse(SdkCapabilities.sendMessage(alice, "chat", "hi", false));
        assertFalse(SdkCapabilities.setJoinQuitHidden(true, true));
        // glyphs() returns a failed future when no bridge runs, while ProxyBridge.get() throws.
        assertEquals("RenlazaSDK is not running on the proxy", failure(SdkCapabilities.glyphs(alice)));
        assertEquals("RenlazaSDK proxy bridge is not running",
                assertThrows(IllegalStateException.class, ProxyBridge::get).getMessage());
    }
}
