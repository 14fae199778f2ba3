package com.renlaza.speawaysdk.island;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandApi;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.IslandOperationException.Reason;
import com.renlaza.speawaysdk.island.api.event.*;
import com.renlaza.speawaysdk.island.internal.IslandEngine;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/** Island engine, standalone on SQLite (jobs A1-A14), driven as a consumer plug-in and its players would. */
class IslandEngineTest {
    @TempDir Path dir;
    PaperServer server;
    JavaPlugin sdk;
    IslandConsumer consumer;
    final IslandApi api = IslandEngine.api();
    Path islands;

    @BeforeEach
    void start() throws Exception {
        server = PaperServer.start(dir);
        islands = dir.resolve("plugins/RenlazaSDK/islands");
        Files.createDirectories(islands);
        Files.writeString(islands.resolve("config.yml"), "gameplay:\n  clear-blocks-per-tick: 10000000\n");
        Files.writeString(dir.resolve("plugins/RenlazaSDK/skins.yml"), "enabled: false\n");
        server.loadPlugin("island/papi.yml");
        sdk = server.loadPlugin("plugin.yml");
        consumer = (IslandConsumer) server.loadPlugin("island/consumer.yml");
        server.enablePlugins();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    // ---- helpers

    void until(BooleanSupplier done, Object what) {
        until(done, () -> what);
    }

    void until(BooleanSupplier done, java.util.function.Supplier<?> what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what.get());
            server.tick(1);
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    <T> T on(Callable<T> work) {
        return server.call(work);
    }

    <T> T await(CompletableFuture<T> f) {
        until(f::isDone, f);
        return f.join();
    }

    Reason failure(CompletableFuture<?> f) {
        until(f::isDone, f);
        assertTrue(f.isCompletedExceptionally(), "should fail");
        return IslandOperationException.unwrap(f.handle((v, e) -> e).join()).reason();
    }

    /** Runs a command and waits until the player was told the text. */
    void cmd(PaperPlayer p, String line, String reply) {
        p.shown().clear();
        p.chatCommand(line);
        sees(p, reply);
    }

    void sees(PaperPlayer p, String text) {
        until(() -> p.shown().plainMessages().stream().anyMatch(m -> m.contains(text)),
                (java.util.function.Supplier<?>) () -> p.getName() + " to see '" + text + "' in " + p.shown().plainMessages());
    }

    Island island(PaperPlayer p) {
        return await(on(() -> api.islandOf(p.getUniqueId(), "sky"))).orElseThrow();
    }

    Island create(PaperPlayer p) {
        cmd(p, "island create basic", "Your island is ready!");
        return island(p);
    }

    long sql(String query) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + islands.resolve("islands.db"));
             ResultSet rs = c.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    World sky() {
        return server.getWorld("sky_world");
    }

    Material block(int x, int y, int z) {
        return on(() -> sky().getBlockAt(x, y, z).getType());
    }

    void click(PaperPlayer p, int slot, ClickType type) {
        server.run(() -> p.click(slot, type));
    }

    String title(PaperPlayer p) {
        return on(() -> p.getOpenInventory().getTitle());
    }

    // ---- A1

    @Test
    void registerStartsTheEngineAndTheLastUnregisterStopsIt() throws Exception {
        for (String file : List.of("config.yml", "messages/en.yml", "islands.db")) assertTrue(Files.exists(islands.resolve(file)), file);
        assertNotNull(sky());
        assertTrue(server.getCommandMap().getKnownCommands().keySet().containsAll(List.of("island", "is", "speawaysdk:island")));
        assertEquals(PermissionDefault.FALSE, server.getPluginManager().getPermission("speawaysdk.island.bypass").getDefault());
        assertEquals(PermissionDefault.OP, server.getPluginManager().getPermission("speawaysdk.island.admin").getDefault());
        assertEquals(0, sql("SELECT COUNT(*) FROM island_members"));
        PaperPlayer alice = server.join("Alice");
        Island made = create(alice);

        var other = consumer.sky;
        assertThrows(IllegalStateException.class, () -> api.registerGameMode(other), "off the main thread");
        server.run(() -> {
            assertThrows(IllegalStateException.class, () -> api.registerGameMode(other));
            assertThrows(IllegalArgumentException.class, () -> api.registerGameMode(new Delegate(other, "Sky!", false)));
            assertThrows(IllegalArgumentException.class, () -> api.registerGameMode(new Delegate(other, "sky2", true)));
        });

        server.run(() -> api.unregisterGameMode("sky"));
        assertFalse(server.getCommandMap().getKnownCommands().containsKey("island"));
        assertEquals(Reason.UNKNOWN_GAMEMODE, assertThrows(IslandOperationException.class,
                () -> api.islandOf(alice.getUniqueId(), "sky")).reason());
        assertEquals(1, sql("SELECT COUNT(*) FROM island_islands WHERE host_server = 'server' AND version = 1"));

        server.run(() -> api.registerGameMode(consumer.sky));
        assertEquals(made.id(), island(alice).id());
        server.disable(sdk);
        assertThrows(IslandOperationException.class, () -> api.islandOf(alice.getUniqueId(), "sky"));
    }

    /** A provider with another id, or without templates. */
    record Delegate(com.renlaza.speawaysdk.island.api.GameModeProvider d, String id, boolean empty)
            implements com.renlaza.speawaysdk.island.api.GameModeProvider {
        public List<com.renlaza.speawaysdk.island.api.IslandTemplate> templates() { return empty ? List.of() : d.templates(); }
        public com.renlaza.speawaysdk.island.api.WorldSpec worldSpec() { return d.worldSpec(); }
        public com.renlaza.speawaysdk.island.api.IslandSettings defaultSettings() { return d.defaultSettings(); }
        public org.bukkit.inventory.ItemStack icon() { return d.icon(); }
        public net.kyori.adventure.text.Component displayName() { return d.displayName(); }
        public void onIslandCreated(Island i, Location o) { }
        public void onIslandDeleted(java.util.UUID i) { }
        public void onIslandReset(Island i, Location o) { }
    }

    // ---- A2

    @Test
    void createBuildsTheIslandAndSendsTheOwnerHome() throws Exception {
        PaperPlayer alice = server.join("Alice");
        alice.shown().clear();
        alice.chatCommand("island create basic");
        sees(alice, "Creating your island...");
        sees(alice, "Your island is ready!");
        Island made = island(alice);
        assertEquals(List.of("created Alice"), consumer.hooks);
        assertEquals(1, consumer.events(IslandPreCreateEvent.class).size());
        assertEquals(alice, consumer.events(IslandCreateEvent.class).get(0).getPlayer());
        assertEquals(1, sql("SELECT COUNT(*) FROM island_members WHERE role = 'OWNER' AND player_uuid = '" + alice.getUniqueId() + "'"));
        assertEquals(Material.GRASS_BLOCK, block(0, 63, 0));
        until(() -> alice.getLocation().getWorld() == sky(), "home");
        assertEquals(new Location(sky(), 0.5, 65, 0.5), alice.getLocation().clone());
        cmd(alice, "island create basic", "You already have an island.");

        PaperPlayer bob = server.join("Bob");
        cmd(bob, "island create nope", "No such island template.");
        assertFalse(bob.shown().plainMessages().toString().contains("Creating"), "S3: no creating message");
        cmd(bob, "island create vip", "You may not do that.");
        consumer.cancelCreate = true;
        cmd(bob, "island create basic", "That was cancelled.");
        consumer.cancelCreate = false;
        consumer.failBuild = true;
        cmd(bob, "island create basic", "Something went wrong.");
        consumer.failBuild = false;
        until(() -> block(64, 63, 0) == Material.AIR, "rolled-back blocks cleared");
        assertEquals(1, sql("SELECT COUNT(*) FROM island_islands"));
        Island bobs = create(bob);
        until(() -> bobs.center().isPresent(), "center");
        assertEquals(64, bobs.center().get().getBlockX(), "the rolled-back slot is taken again");

        // S2: two quick creates both pass the existence check; the loser's insert conflict leaves the winner alone
        PaperPlayer carl = server.join("Carl");
        CompletableFuture<Island> first = on(() -> api.createIsland(carl, "sky", "basic"));
        CompletableFuture<Island> second = on(() -> api.createIsland(carl, "sky", "basic"));
        until(() -> first.isDone() && second.isDone(), "both creates");
        Island won = first.isCompletedExceptionally() ? second.join() : first.join();
        assertEquals(Reason.ALREADY_HAS_ISLAND, failure(first.isCompletedExceptionally() ? first : second));
        server.tick(5);
        Location c = won.center().orElseThrow();
        assertEquals(Material.GRASS_BLOCK, block(c.getBlockX(), 63, c.getBlockZ()));
        PaperPlayer dave = server.join("Dave");
        assertNotEquals(c.getBlockX(), create(dave).center().orElseThrow().getBlockX(), "the winner's slot stays taken");

        PaperPlayer erin = server.join("Erin");
        erin.chatCommand("island create");
        until(() -> "Create an island".equals(title(erin)), "create menu");
        click(erin, 10, ClickType.LEFT);
        sees(erin, "Your island is ready!");
    }
}
