/*
 * Boots the hologram platform through a consumer plugin running alongside RenlazaSDK and checks it
 * from outside. The tests cover lifecycle and guard errors, migration of legacy records from the
 * SDK folder, animation frames and reload, and server switching over the BungeeCord channel. They
 * also cover per-viewer placeholder displays and blocking by WorldGuard region. Each test first
 * calls load, which starts the server and loads both plugins without enabling them, so files and
 * entities can be placed before enablePlugins runs the consumer's onEnable. HologramPlatform is
 * reached through static calls, and stop shuts the server down after each test.
 */
package com.renlaza.speawaysdk.hologram;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.RenlazaSDK;
import com.renlaza.speawaysdk.config.impl.ConfigLibManager;
import com.renlaza.speawaysdk.hologram.config.HologramConfig;
import com.renlaza.speawaysdk.hologram.core.HologramEntityTags;
import com.renlaza.speawaysdk.hologram.interaction.HologramInteractionListener;
import com.renlaza.speawaysdk.hologram.interaction.HologramPlayerLifecycleListener;
import com.renlaza.speawaysdk.messaging.BungeeCordMessenger;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/** The hologram platform booted by a consumer plug-in on the Paper stand-in, with RenlazaSDK enabled. */
class HologramPlatformTest {
    /** The consumer: boots the platform on enable (data root "holo" in its folder, settings holo/config.yml), shuts it down on disable. */
    public static final class Consumer extends JavaPlugin {
        @Override public void onEnable() {
            // The settings file is read before bootstrap; most tests never write one and the
            // platform still boots.
            HologramPlatform.bootstrap(this, root(this), new ConfigLibManager<>(HologramConfig.class, root(this).resolve("config.yml")).load());
        }
        @Override public void onDisable() { HologramPlatform.shutdown(); }
    }

    @TempDir Path dir;
    PaperServer server;
    JavaPlugin sdk;
    JavaPlugin consumer;
    /**
     * Messages from the HoloTest logger, matched with contains and startsWith.
     */
    final List<String> log = new CopyOnWriteArrayList<>();

    static Path root(Plugin p) { return p.getDataFolder().toPath().resolve("holo"); }

    @AfterEach
    void stop() {
        // Guarded because the server is only created once a test calls load.
        if (server != null) server.stop();
    }

    void load() {
        server = PaperServer.start(dir);
        // The SDK loads from plugin.yml and the consumer from hologram/consumer.yml; neither is
        // enabled yet.
        sdk = server.loadPlugin("plugin.yml");
        consumer = server.loadPlugin("hologram/consumer.yml");
        Logger logger = Logger.getLogger("HoloTest");
        // Level.ALL lets records of every level reach the capturing handler.
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    List<TextDisplay> displays() {
        // Every TextDisplay in the world named world, whoever spawned it.
        return server.getWorld("world").getEntities().stream()
                .filter(TextDisplay.class::isInstance).map(TextDisplay.class::cast).toList();
    }

    static String text(TextDisplay d) {
        return PlainTextComponentSerializer.plainText().serialize(d.text());
    }

    @Test
    void startStopAndStartAgainWithAnEmptyRoot() {
        load();
        server.enablePlugins();
        Path root = root(consumer);
        assertTrue(HologramPlatform.isInitialized());
        assertTrue(Files.isDirectory(root.resolve("holograms")));
        assertSame(HologramPlatform.registry(), RenlazaSDK.holograms());
        assertEquals(0, HologramPlatform.globalAnimations().size());
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(consumer, "BungeeCord"));
        assertTrue(HandlerList.getRegisteredListeners(consumer).stream().map(l -> l.getListener().getClass()).toList()
                .containsAll(List.of(HologramInteractionListener.class, HologramPlayerLifecycleListener.class)));
        // The ready message names the storage folder and an animation count of 0, since the root
        // starts empty.
        assertTrue(log.contains("Hologram platform ready (storage=" + root.resolve("holograms") + ", animations=0)."), log::toString);
        // A second bootstrap while initialized throws with this exact message.
        assertEquals("Hologram platform is already initialized", assertThrows(IllegalStateException.class,
                () -> HologramPlatform.bootstrap(consumer, root, new HologramConfig())).getMessage());
        Object first = HologramPlatform.registry();

        server.run(HologramPlatform::shutdown);
        assertFalse(HologramPlatform.isInitialized());
        // Shutdown drops only the consumer's outgoing BungeeCord channel; the SDK's own
        // registration remains.
        assertFalse(server.getMessenger().isOutgoingChannelRegistered(consumer, "BungeeCord"));
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(sdk, "BungeeCord"));
        // After shutdown, every accessor and reloadAnimations fail with the same not-initialized
        // message.
        for (org.junit.jupiter.api.function.Executable call : List.<org.junit.jupiter.api.function.Executable>of(
                HologramPlatform::registry, HologramPlatform::globalAnimations, RenlazaSDK::holograms,
                () -> HologramPlatform.reloadAnimations(consumer, root.resolve("animations.yml")))) {
            assertEquals("Hologram platform is not initialized", assertThrows(IllegalStateException.class, call).getMessage());
        }

        server.disable(consumer); // its onDisable shuts down again: nothing to do
        server.enable(consumer);
        assertTrue(HologramPlatform.isInitialized());
        // Re-enabling builds a new registry rather than reusing the first one.
        assertNotSame(first, RenlazaSDK.holograms());
    }

    @Test
    void aLegacyRecordIsMigratedSpawnedAnimatedRemovedAndSpawnedAgain() throws IOException {
        load();
        // Legacy records live in the SDK's own data folder, not in the consumer's holo root.
        Path legacy = sdk.getDataFolder().toPath().resolve("holograms");
        Files.createDirectories(legacy);
        try (InputStream in = getClass().getResourceAsStream("/hologram/sign.yml")) {
            Files.copy(in, legacy.resolve("sign.yml"));
        }
        Path anims = root(consumer).resolve("animations.yml");
        Files.createDirectories(anims.getParent());
        // One animation, dots, which switches between two frames with interval 2.
        Files.writeString(anims, "dots:\n  interval: 2\n  frames: ['.', '..']\n");
        server.run(() -> { // a display tagged in an earlier run and a legacy bar beside the anchor: both go
            World w = server.getWorld("world");
            // Tagged with id old through HologramEntityTags, as if left over from an earlier run.
            new HologramEntityTags(consumer).write(w.spawn(new Location(w, 0, 90, 0), TextDisplay.class), "old", null);
            w.spawn(new Location(w, 10.5, 70.5, -3.5), TextDisplay.class).text(Component.text("\u2588\u2588\u2588"));
        });
        server.enablePlugins();

        Path target = root(consumer).resolve("holograms");
        assertTrue(Files.isRegularFile(target.resolve("sign.yml")));
        assertTrue(log.contains("Migrated legacy hologram records from RenlazaSDK to " + target), log::toString);
        assertEquals(1, HologramPlatform.globalAnimations().size());
        TextDisplay shown = displays().getFirst();
        assertEquals(1, displays().size());
        // Only the migrated hologram remains, at y 70.0 where the legacy bar stood at 70.5.
        assertEquals(List.of(10.5, 70.0, -3.5), List.of(shown.getLocation().getX(), shown.getLocation().getY(), shown.getLocation().getZ()));
        assertEquals("Lobby\n.", text(shown));
        assertEquals("sign", new HologramEntityTags(consumer).readHologramId(shown).orElseThrow());
        // Two ticks match interval 2 and advance dots to its second frame.
        server.tick(2);
        assertEquals("Lobby\n..", text(shown));

        // dots loses its interval and has the single frame *, and bars is added.
        Files.writeString(anims, "dots:\n  frames: ['*']\nbars:\n  frames: ['|']\n");
        Object same = HologramPlatform.globalAnimations();
        server.run(() -> { try { HologramPlatform.reloadAnimations(consumer, anims); } catch (IOException e) { throw new RuntimeException(e); } });
        // Reload changes the existing animation set in place, and the shown text switches to * at
        // once without a tick.
        assertSame(same, HologramPlatform.globalAnimations());
        assertEquals(2, HologramPlatform.globalAnimations().size());
        assertEquals("Lobby\n*", text(shown));
        Files.writeString(anims, "dots: [unclosed");
        // Malformed YAML makes reloadAnimations throw IOException.
        assertThrows(IOException.class, () -> HologramPlatform.reloadAnimations(consumer, anims));

        // Disabling removes every display; re-enabling spawns the hologram again, and the Migrated
        // message is still logged only once.
        server.disable(consumer);
        assertTrue(displays().isEmpty());
        server.enable(consumer);
        assertEquals(1, displays().size());
        assertEquals(1, log.stream().filter(m -> m.startsWith("Migrated")).count());
    }

    @Test
    void aClickOnAHologramAndTheIslandTeleportSwitchServers() throws IOException {
        load();
        Files.createDirectories(root(consumer).resolve("holograms"));
        try (InputStream in = getClass().getResourceAsStream("/hologram/sign.yml")) {
            Files.copy(in, root(consumer).resolve("holograms/sign.yml"));
        }
        server.enablePlugins();
        PaperPlayer player = server.join("Switcher");

        // The click sends Connect lobby through the consumer's channel, and the direct connect
        // then sends Connect survival through the SDK's.
        player.interactEntity(displays().getFirst());
        server.run(() -> BungeeCordMessenger.connect(player, sdk, "survival"));

        List<PaperPlayer.SentMessage> sent = player.sentPluginMessages();
        assertEquals(2, sent.size());
        assertEquals(List.of(consumer, "BungeeCord", "Connect", "lobby"), decode(sent.get(0)));
        assertEquals(List.of(sdk, "BungeeCord", "Connect", "survival"), decode(sent.get(1)));
    }

    @Test
    void aPlaceholderHologramIsShownToEachViewerOnItsOwnAndLeavesWithThem() throws IOException {
        load();
        Files.createDirectories(root(consumer).resolve("holograms"));
        // The record gives only world, y and lines; x and z are left out.
        Files.writeString(root(consumer).resolve("holograms/hi.yml"), "world: world\ny: 65\nlines: ['Hi %player_name%']\n");
        PaperPlayer early = server.join("Early");
        server.enablePlugins();
        // Early joins before enable and late after, and each still gets a display of their own.
        PaperPlayer late = server.join("Late");

        List<TextDisplay> views = displays();
        assertEquals(2, views.size());
        HologramEntityTags tags = new HologramEntityTags(consumer);
        // Early's copy is picked by the owner UUID tag written on the entity.
        TextDisplay earlyView = views.stream().filter(d -> early.getUniqueId().equals(tags.readOwnerUuid(d))).findFirst().orElseThrow();
        assertTrue(early.canSee(earlyView));
        assertFalse(late.canSee(earlyView));
        // The placeholder text stays as written here.
        assertEquals("Hi %player_name%", text(earlyView));

        server.quit(early);
        // Quitting removes early's display, leaving only the one owned by late.
        assertEquals(List.of(late.getUniqueId()), displays().stream().map(tags::readOwnerUuid).toList());
    }

    @Test
    void noHologramInARegionThatTheConfigBlocks() throws IOException {
        load();
        Path holo = root(consumer);
        Files.createDirectories(holo.resolve("holograms"));
        // Blocked as Spawn while the region below is named spawn: the test expects the names to
        // match regardless of case.
        Files.writeString(holo.resolve("config.yml"), "blocked-regions: [Spawn]\n");
        // Each entry gives a hologram name and its x: spawn at 5 lies inside region spawn, market
        // at 50 inside region market, and outside at -50 inside neither. Each hologram shows its
        // own name as text.
        for (String at : List.of("spawn: 5", "market: 50", "outside: -50")) {
            String[] name = at.split(": ");
            Files.writeString(holo.resolve("holograms/" + name[0] + ".yml"), "world: world\nx: " + name[1] + "\ny: 70\nz: 5\nlines: [" + name[0] + "]\n");
        }
        Files.createDirectories(dir.resolve("plugins/WorldGuard"));
        Files.writeString(dir.resolve("plugins/WorldGuard/regions.yml"), "spawn: {world: world, from: [0, 0, 0], to: [10, 255, 10]}\n"
                + "market: {world: world, from: [40, 0, 0], to: [60, 255, 10]}\n");
        // WorldGuard is enabled before enablePlugins, so it is already running when the consumer
        // boots the platform.
        server.enable(server.loadPlugin(new PluginDescriptionFile("WorldGuard", "7", WorldGuardPlugin.class.getName()), getClass().getClassLoader()));
        server.enablePlugins();

        // Market is shown although it lies in a region, because only Spawn is blocked.
        assertEquals(Set.of("market", "outside"), displays().stream().map(HologramPlatformTest::text).collect(Collectors.toSet()));
    }

    static List<Object> decode(PaperPlayer.SentMessage m) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.data()));
        // Returns plugin, channel and the two UTF strings in order, and available() of 0 proves
        // the payload holds nothing more.
        List<Object> out = List.of(m.plugin(), m.channel(), in.readUTF(), in.readUTF());
        assertEquals(0, in.available());
        return out;
    }
}
