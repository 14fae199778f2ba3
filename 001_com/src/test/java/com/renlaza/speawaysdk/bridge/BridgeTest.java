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
import com.renlaza.speawaysdk.velocity.bridge.BridgeGlyph;
import com.renlaza.speawaysdk.velocity.bridge.BridgeServer;
import com.renlaza.speawaysdk.velocity.bridge.ProxyBridge;
import com.renlaza.speawaysdk.velocity.bridge.SdkCapabilities;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperServer;
import standin.paper.Shown;
import standin.velocity.ProxyPlayer;
import standin.velocity.VelocityHost;

/** The proxy (Velocity stand-in, RenlazaSDKVelocity) and a backend (Paper stand-in) linked in one JVM. */
class BridgeTest {

    /** A backend plug-in that starts the bridge the way RenlazaSDK does. */
    public static final class Backend extends JavaPlugin {
        static volatile BackendBridge bridge;

        @Override
        public void onEnable() {
            bridge = new BackendBridge(this, getDataFolder().toPath().resolve("bridge-state.json"), getPluginMeta().getVersion());
            bridge.start();
            BuiltinCapabilities.install(this, bridge);
        }

        @Override
        public void onDisable() {
            bridge.shutdown();
        }
    }

    /** A plug-in named Nexo that is not the Nexo the reader knows. */
    public static final class Unknown extends JavaPlugin {
    }

    /** %bridgetest_name% gives the player's name, %bridgetest_big% a text too large to send back. */
    private static final PlaceholderExpansion EXPANSION = new PlaceholderExpansion() {
        @Override public String getIdentifier() { return "bridgetest"; }
        @Override public String getAuthor() { return "test"; }
        @Override public String getVersion() { return "1"; }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            return params.equals("big") ? "y".repeat(1_000_001) : player.getName();
        }
    };

    @TempDir Path dir;
    private PaperServer paper;
    private VelocityHost proxy;
    private final List<LogRecord> logs = new CopyOnWriteArrayList<>();
    /** Held strongly: java.util.logging keeps loggers only weakly, and a collected one loses the handler. */
    private static final Logger SDK_LOG = Logger.getLogger("RenlazaSDK"), BACKEND_LOG = Logger.getLogger("BridgeBackend");
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) { logs.add(record); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @BeforeEach
    void start() throws Exception {
        SDK_LOG.setLevel(Level.FINE);
        SDK_LOG.addHandler(capture);
        BACKEND_LOG.addHandler(capture);
        paper = PaperServer.start(dir.resolve("paper"));
        proxy = VelocityHost.start(dir.resolve("proxy"));
        proxy.registerServer("lobby", paper);
        proxy.loadPlugins(getClass().getClassLoader());
        startBackend();
    }

    @AfterEach
    void stop() throws Exception {
        try {
            proxy.stop();
            paper.stop();
        } finally {
            EXPANSION.unregister();
            SDK_LOG.removeHandler(capture);
            SDK_LOG.setLevel(null);
            BACKEND_LOG.removeHandler(capture);
        }
    }

    private void startBackend() {
        load("name: BridgeBackend\nversion: 2.0\nmain: " + Backend.class.getName());
        paper.enablePlugins();
    }

    private Plugin load(String yml) {
        try {
            return paper.loadPlugin(PluginDescriptionFile.fromYaml(yml), getClass().getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void enable(String yml) {
        paper.enable(load(yml));
    }

    private ProxyPlayer connect(String name) throws Exception {
        ProxyPlayer player = proxy.connect(name, PaperServer.offlineUuid(name), "lobby");
        settle();
        return player;
    }

    /** Lets the frames in flight between the two hosts arrive. */
    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            proxy.flush();
            paper.flush();
        }
    }

    private boolean logged(Level level, String message) {
        return logs.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().equals(message));
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(3, TimeUnit.SECONDS);
    }

    private static String failure(CompletableFuture<?> future) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(3, TimeUnit.SECONDS));
        return e.getCause().getMessage();
    }

    private JsonElement stateFile() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("paper/plugins/BridgeBackend/bridge-state.json")));
    }

    @Test
    void proxyStartsTheBridgeAndStopsIt() throws Exception {
        assertTrue(logged(Level.INFO, "Ready (v1.0.0)."));
        assertTrue(proxy.channelIds().contains("renlaza:bridge"));
        assertTrue(ProxyBridge.find().isPresent());

        proxy.stop();
        assertTrue(logged(Level.FINE, "Disabled."));
        assertTrue(ProxyBridge.find().isEmpty());
        assertEquals(Set.of(), proxy.channelIds());
    }

    @Test
    void joiningPlayerCarriesHelloAndWelcome() throws Exception {
        List<BridgeServer> ready = new CopyOnWriteArrayList<>();
        ProxyBridge.get().onServerReady(ready::add);
        connect("Alice");

        BridgeServer lobby = ProxyBridge.get().server("lobby").orElseThrow();
        assertEquals("2.0", lobby.sdkVersion());
        assertEquals(Set.of("glyphs.list", "joinquit.suppress", "message.send", "placeholders.resolve", "sound.play"),
                lobby.capabilities());
        assertEquals(List.of(lobby), ready);
        assertTrue(Backend.bridge.isConnected());
        assertEquals(Optional.of("lobby"), Backend.bridge.serverName());
        assertEquals(JsonParser.parseString("{\"server\":\"lobby\",\"state\":{}}"), stateFile());

        // The last player leaving drops the link; the next join greets again.
        proxy.disconnect("Alice");
        assertFalse(Backend.bridge.isConnected());
        connect("Bob");
        assertTrue(Backend.bridge.isConnected());
        assertEquals(2, ready.size());
    }

    @Test
    void stateIsMirroredSavedAndReloaded() throws Exception {
        connect("Alice");
        List<JsonElement> seen = new CopyOnWriteArrayList<>();
        paper.run(() -> Backend.bridge.onState("motd", (topic, value) -> seen.add(value)));
        ProxyBridge bridge = ProxyBridge.get();
        bridge.setState("motd", new JsonPrimitive("hi"));
        bridge.setState("motd", new JsonPrimitive("hi"));
        bridge.setState("lobby", "motd", new JsonPrimitive("lobby only"));
        bridge.setState("motd", new JsonPrimitive("global"));
        bridge.setState("gone", new JsonPrimitive(1));
        bridge.setState("gone", JsonNull.INSTANCE);
        settle();
        assertEquals(List.of(JsonNull.INSTANCE, new JsonPrimitive("hi"), new JsonPrimitive("lobby only")), seen);
        assertEquals(JsonParser.parseString("{\"server\":\"lobby\",\"state\":{\"motd\":\"lobby only\"}}"), stateFile());

        // With nobody on the server a change is not queued; the next welcome carries it.
        proxy.disconnect("Alice");
        paper.stop();
        bridge.setState("news", new JsonPrimitive("later"));
        paper = PaperServer.start(dir.resolve("paper"));
        proxy.registerServer("lobby", paper);
        startBackend();
        assertEquals(new JsonPrimitive("lobby only"), Backend.bridge.state("motd"));
        assertEquals(JsonNull.INSTANCE, Backend.bridge.state("news"));
        connect("Alice");
        assertEquals(new JsonPrimitive("later"), Backend.bridge.state("news"));
    }

    @Test
    void messagesAndTitlesReachThePlayer() throws Exception {
        enable("name: PlaceholderAPI\nversion: 1\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin");
        EXPANSION.register();
        ProxyPlayer alice = connect("Alice");

        assertTrue(SdkCapabilities.sendMessage(alice, "chat", "<red>Hi %bridgetest_name%", true));
        assertTrue(SdkCapabilities.sendMessage(alice, "action_bar", "bar %bridgetest_name%", false));
        assertTrue(SdkCapabilities.sendTitle(alice, "Top", "<b>low", 1, 2, 3, false));
        settle();
        Shown shown = paper.player("Alice").shown();
        assertEquals("Hi Alice", shown.plainMessages().getLast());
        assertEquals("bar %bridgetest_name%", Shown.plain(shown.actionBars().getFirst()));
        Title title = shown.titles().getFirst();
        assertEquals("Top", Shown.plain(title.title()));
        assertEquals("low", Shown.plain(title.subtitle()));
        assertEquals(Title.Times.times(Duration.ofMillis(50), Duration.ofMillis(100), Duration.ofMillis(150)), title.times());
    }

    @Test
    void soundPlaysWithItsSource() throws Exception {
        ProxyPlayer alice = connect("Alice");
        assertTrue(SdkCapabilities.playSound(alice, "minecraft:block.note_block.pling", 0.5f, 2f));
        JsonObject music = new JsonObject();
        music.addProperty("key", "ui.button.click");
        music.addProperty("source", "music");
        assertTrue(ProxyBridge.get().send(alice, "sound.play", music));
        music.addProperty("source", "nowhere");
        assertTrue(ProxyBridge.get().send(alice, "sound.play", music));
        settle();
        Key click = Key.key("ui.button.click");
        assertEquals(List.of(
                Sound.sound(Key.key("minecraft:block.note_block.pling"), Sound.Source.MASTER, 0.5f, 2f),
                Sound.sound(click, Sound.Source.MUSIC, 1f, 1f),
                Sound.sound(click, Sound.Source.MASTER, 1f, 1f)), paper.player("Alice").shown().sounds());
    }

    @Test
    void placeholdersResolveInOrderOnlyWithPlaceholderApi() throws Exception {
        ProxyPlayer alice = connect("Alice");
        List<String> texts = List.of("a %bridgetest_name%", "b");
        assertEquals(texts, await(SdkCapabilities.resolvePlaceholders(alice, texts)));

        enable("name: PlaceholderAPI\nversion: 1\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin");
        EXPANSION.register();
        assertEquals(List.of("a Alice", "b"), await(SdkCapabilities.resolvePlaceholders(alice, texts)));
    }

    @Test
    void glyphsComeFromNexoWhenItRuns() throws Exception {
        ProxyPlayer alice = connect("Alice");
        assertEquals(List.of(), await(SdkCapabilities.glyphs(alice)));

        enable("name: Nexo\nversion: 1\nmain: com.nexomc.nexo.NexoPlugin");
        NexoPlugin.instance().fontManager().add(new Glyph("smile", Key.key("nexo", "emoji"), "\uE001", List.of(":smile:")));
        BridgeGlyph smile = new BridgeGlyph("smile", "nexo:emoji", "\uE001", List.of(":smile:"));
        assertEquals(List.of(smile), await(SdkCapabilities.glyphs(alice)));
        assertEquals("<font:nexo:emoji>\uE001</font>", smile.miniMessage());
    }

    @Test
    void unreadableNexoGivesNoGlyphsAndOneWarning() throws Exception {
        ProxyPlayer alice = connect("Alice");
        enable("name: Nexo\nversion: 0\nmain: " + Unknown.class.getName());
        assertEquals(List.of(), await(SdkCapabilities.glyphs(alice)));
        assertEquals(List.of(), await(SdkCapabilities.glyphs(alice)));
        assertEquals(1, logs.stream().filter(r -> r.getMessage()
                .equals("Could not read Nexo glyphs for the proxy bridge; this Nexo version may not be supported.")).count());
    }

    @Test
    void joinAndQuitMessagesCanBeHidden() throws Exception {
        connect("Alice");
        connect("Bob");
        assertTrue(SdkCapabilities.setJoinQuitHidden(true, true));
        settle();
        proxy.disconnect("Bob");
        connect("Carol");
        List<String> seen = paper.player("Alice").shown().plainMessages();
        assertTrue(seen.contains("Bob joined the game"));
        assertFalse(seen.contains("Bob left the game"));
        assertFalse(seen.contains("Carol joined the game"));
    }

    @Test
    void errorsReachTheCaller() throws Exception {
        enable("name: PlaceholderAPI\nversion: 1\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin");
        EXPANSION.register();
        ProxyPlayer alice = connect("Alice");
        ProxyBridge bridge = ProxyBridge.get();
        JsonObject badKey = new JsonObject();
        badKey.addProperty("key", "Bad Key");

        assertEquals("unsupported capability: joinquit.suppress", failure(bridge.call(alice, "joinquit.suppress", null)));
        assertEquals("lobby does not offer teleport", failure(bridge.call(alice, "teleport", null)));
        assertEquals("invalid sound key: Bad Key", failure(bridge.call(alice, "sound.play", badKey)));
        ProxyPlayer nowhere = proxy.connect("Nobody", PaperServer.offlineUuid("Nobody"), null);
        assertEquals("Nobody is not on a server", failure(bridge.call(nowhere, "sound.play", null)));
        assertFalse(SdkCapabilities.sendMessage(nowhere, "chat", "hi", false));

        // Frames over the size limits: one the proxy does not send, one reply the backend drops.
        assertEquals("could not send placeholders.resolve to lobby",
                failure(SdkCapabilities.resolvePlaceholders(alice, List.of("x".repeat(40_000)))));
        assertTrue(logs.stream().anyMatch(r -> r.getLevel() == Level.WARNING
                && r.getMessage().matches("Bridge CALL 'placeholders\\.resolve' is \\d+ bytes, over the 32000 byte limit; not sent\\.")));
        CompletableFuture<List<String>> dropped = SdkCapabilities.resolvePlaceholders(alice, List.of("%bridgetest_big%"));
        settle();
        assertTrue(logs.stream().anyMatch(r -> r.getLevel() == Level.WARNING
                && r.getMessage().matches("Bridge reply too large \\(\\d+ bytes\\); dropped\\.")));
        assertFalse(dropped.isDone());

        // A backend speaking another protocol is dropped.
        paper.player("Alice").sendPluginMessage(paper.getPluginManager().getPlugin("BridgeBackend"), "renlaza:bridge",
                new BridgeFrame(BridgeFrame.Type.HELLO, 0, "", "{\"protocol\":2,\"sdkVersion\":\"9\",\"capabilities\":[]}").encode());
        settle();
        assertTrue(bridge.server("lobby").isEmpty());
        assertTrue(logged(Level.WARNING, "Server 'lobby' runs RenlazaSDK 9 with bridge protocol 2; this proxy speaks 1."
                + " Update RenlazaSDK on both so they match."));

        // The proxy stops: the pending call fails, and the helpers find no bridge.
        proxy.stop();
        assertEquals("proxy shutting down", failure(dropped));
        assertFalse(SdkCapabilities.sendMessage(alice, "chat", "hi", false));
        assertFalse(SdkCapabilities.setJoinQuitHidden(true, true));
        assertEquals("RenlazaSDK is not running on the proxy", failure(SdkCapabilities.glyphs(alice)));
        assertEquals("RenlazaSDK proxy bridge is not running",
                assertThrows(IllegalStateException.class, ProxyBridge::get).getMessage());
    }
}
