/*
 * Runs the island engine end to end on a fresh PaperServer per test, in a temporary directory
 * backed by a SQLite file. start writes the island config before any plug-in loads, then loads the
 * placeholder plug-in, the SDK and IslandConsumer and enables them. Tests act as players would,
 * through chat commands, menu clicks and fired Bukkit events, and also call IslandApi directly on
 * the main thread. The helpers tick the server until a condition holds or ten seconds pass.
 * Results are checked against messages shown to players, the consumer's recorded events and hooks,
 * and rows read straight from islands.db.
 */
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
import java.sql.PreparedStatement;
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

/** Island engine, standalone on SQLite, driven as a consumer plug-in and its players would. */
class IslandEngineTest {
    @TempDir Path dir;
    PaperServer server;
    JavaPlugin sdk;
    IslandConsumer consumer;
    final IslandApi api = IslandEngine.api();
    /**
     * Data folder of the island engine; the first test expects config.yml, messages/en.yml and
     * islands.db to exist here after enabling.
     */
    Path islands;

    @BeforeEach
    void start() throws Exception {
        // Each test gets its own server rooted in the temporary directory, so islands.db and the
        // world start empty every time.
        server = PaperServer.start(dir);
        islands = dir.resolve("plugins/RenlazaSDK/islands");
        Files.createDirectories(islands);
        // Written before the SDK loads because the engine reads its config when the game mode
        // registers, as membershipCommands shows by re-registering after rewriting it.
        Files.writeString(islands.resolve("config.yml"), "gameplay:\n  clear-blocks-per-tick: 10000000\n");
        Files.writeString(dir.resolve("plugins/RenlazaSDK/skins.yml"), "enabled: false\n");
        // Loaded ahead of the SDK and consumer; topAndPlaceholders resolves island placeholders
        // through PlaceholderAPI.
        server.loadPlugin("island/papi.yml");
        sdk = server.loadPlugin("plugin.yml");
        // The cast holds because consumer.yml loads IslandConsumer, whose listeners and hooks the
        // tests inspect.
        consumer = (IslandConsumer) server.loadPlugin("island/consumer.yml");
        server.enablePlugins();
        // Triumph GUI registers its two click listeners once per JVM, with the first server that opens a
        // menu; this JVM runs many stand-in servers, so a later one gets them here, as Paper would. Without
        // InteractionModifierListener a click is not cancelled and picks the menu item up onto the cursor.
        server.run(() -> {
            try {
                // Loading with initialize true runs BaseGui's static setup now, so anything it
                // registers on first use is already present when the handler list is read below.
                Class.forName("dev.triumphteam.gui.guis.BaseGui", true, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Listener classes already on InventoryClickEvent's handler list; comparing classes
            // keeps a second copy from being registered when this server already has them.
            var present = java.util.Arrays.stream(org.bukkit.event.inventory.InventoryClickEvent.getHandlerList()
                    .getRegisteredListeners()).map(l -> l.getListener().getClass()).toList();
            for (org.bukkit.event.Listener l : List.of(new dev.triumphteam.gui.guis.GuiListener(),
                    new dev.triumphteam.gui.guis.InteractionModifierListener())) {
                // Registered under the SDK, so Bukkit drops them when the SDK is disabled.
                if (!present.contains(l.getClass())) server.getPluginManager().registerEvents(l, sdk);
            }
        });
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    // ---- helpers

    void until(BooleanSupplier done, Object what) {
        // Wraps a fixed description so both overloads share one loop.
        until(done, () -> what);
    }

    void until(BooleanSupplier done, java.util.function.Supplier<?> what) {
        // Deadline of ten seconds of wall time; the description supplier is evaluated only on
        // timeout, so the message shows the state at that moment.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what.get());
            // One server tick per round runs scheduled main-thread work, and the short sleep lets
            // asynchronous database work progress between rounds.
            server.tick(1);
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    <T> T on(Callable<T> work) {
        // API calls go through here to run on the main thread; the first test shows
        // registerGameMode throwing IllegalStateException from any other thread.
        return server.call(work);
    }

    <T> T await(CompletableFuture<T> f) {
        // Ticks until the future settles, then join returns its value or rethrows its failure
        // wrapped in a CompletionException.
        until(f::isDone, f);
        return f.join();
    }

    Reason failure(CompletableFuture<?> f) {
        until(f::isDone, f);
        assertTrue(f.isCompletedExceptionally(), "should fail");
        // handle turns the completion into its throwable, and IslandOperationException.unwrap gets
        // the operation error whose reason the tests compare.
        return IslandOperationException.unwrap(f.handle((v, e) -> e).join()).reason();
    }

    /** Runs a command and waits until the player was told the text. */
    void cmd(PaperPlayer p, String line, String reply) {
        // Clearing first means only a reply to this command can satisfy the wait.
        p.shown().clear();
        p.chatCommand(line);
        sees(p, reply);
    }

    void sees(PaperPlayer p, String text) {
        until(() -> p.shown().plainMessages().stream().anyMatch(m -> m.contains(text)),
                (java.util.function.Supplier<?>) () -> p.getName() + " to see '" + text + "' in " + p.shown().plainMessages());
    }

    Island island(PaperPlayer p) {
        // Looks the island up through the API; orElseThrow fails the test if the player has none
        // in sky.
        return await(on(() -> api.islandOf(p.getUniqueId(), "sky"))).orElseThrow();
    }

    Island create(PaperPlayer p) {
        cmd(p, "island create basic", "Your island is ready!");
        return island(p);
    }

    long sql(String query, Object... params) throws Exception {
        // Opens its own connection per query on the same file the engine writes, so it sees only
        // what the engine has already stored.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + islands.resolve("islands.db"));
             PreparedStatement st = c.prepareStatement(query)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            // execute returns false for statements without a result set, such as the ALTER TABLE
            // renames, which yield -1.
            if (!st.execute()) return -1;
            try (ResultSet rs = st.getResultSet()) {
                // First column of the first row, or -1 when the query returns no rows.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    World sky() {
        return server.getWorld("sky_world");
    }

    Material block(int x, int y, int z) {
        // Block reads happen on the main thread through on.
        return on(() -> sky().getBlockAt(x, y, z).getType());
    }

    void click(PaperPlayer p, int slot, ClickType type) {
        // Clicks are dispatched on the main thread so menu listeners run as for a real click.
        server.run(() -> p.click(slot, type));
    }

    String title(PaperPlayer p) {
        // Title of the open view; the menu tests poll it to know a menu has opened.
        return on(() -> p.getOpenInventory().getTitle());
    }

    @Test
    void registerStartsTheEngineAndTheLastUnregisterStopsIt() throws Exception {
        // Enabling the SDK with the consumer present creates the engine's files and world and
        // registers the commands and permissions checked next.
        for (String file : List.of("config.yml", "messages/en.yml", "islands.db")) assertTrue(Files.exists(islands.resolve(file)), file);
        assertNotNull(sky());
        assertTrue(server.getCommandMap().getKnownCommands().keySet().containsAll(List.of("island", "is", "speawaysdk:island")));
        assertEquals(PermissionDefault.FALSE, server.getPluginManager().getPermission("speawaysdk.island.bypass").getDefault());
        assertEquals(PermissionDefault.OP, server.getPluginManager().getPermission("speawaysdk.island.admin").getDefault());
        // The membership table exists and is still empty before anyone plays.
        assertEquals(0, sql("SELECT COUNT(*) FROM island_members"));
        PaperPlayer alice = server.join("Alice");
        Island made = create(alice);

        var other = consumer.sky;
        // Called from the test thread, so registering is refused as off the main thread.
        assertThrows(IllegalStateException.class, () -> api.registerGameMode(other), "off the main thread");
        server.run(() -> {
            // On the main thread, registering the already registered sky again is still refused.
            assertThrows(IllegalStateException.class, () -> api.registerGameMode(other));
            // An id like Sky! is rejected as an argument, as is a provider with no templates on
            // the next line.
            assertThrows(IllegalArgumentException.class, () -> api.registerGameMode(new Delegate(other, "Sky!", false)));
            assertThrows(IllegalArgumentException.class, () -> api.registerGameMode(new Delegate(other, "sky2", true)));
        });

        // sky is the only registered mode, so unregistering it stops the engine and the island
        // command disappears.
        server.run(() -> api.unregisterGameMode("sky"));
        assertFalse(server.getCommandMap().getKnownCommands().containsKey("island"));
        // With no engine running, lookups fail at once with UNKNOWN_GAMEMODE instead of returning
        // a failed future.
        assertEquals(Reason.UNKNOWN_GAMEMODE, assertThrows(IslandOperationException.class,
                () -> api.islandOf(alice.getUniqueId(), "sky")).reason());
        // Alice's island was stored before the stop, tagged with host server 'server' and version
        // 1.
        assertEquals(1, sql("SELECT COUNT(*) FROM island_islands WHERE host_server = 'server' AND version = 1"));

        server.run(() -> api.registerGameMode(consumer.sky));
        // Registering again reloads the island from the database with the same id.
        assertEquals(made.id(), island(alice).id());
        server.disable(sdk);
        // Disabling the SDK stops the engine, so the API refuses calls again.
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

    @Test
    void createBuildsTheIslandAndSendsTheOwnerHome() throws Exception {
        PaperPlayer alice = server.join("Alice");
        alice.shown().clear();
        alice.chatCommand("island create basic");
        // The progress message comes before the ready message for a template that exists.
        sees(alice, "Creating your island...");
        sees(alice, "Your island is ready!");
        Island made = island(alice);
        // Exactly one created hook, named after the island, which takes its owner's name.
        assertEquals(List.of("created Alice"), consumer.hooks);
        assertEquals(1, consumer.events(IslandPreCreateEvent.class).size());
        assertEquals(alice, consumer.events(IslandCreateEvent.class).get(0).getPlayer());
        assertEquals(1, sql("SELECT COUNT(*) FROM island_members WHERE role = 'OWNER' AND player_uuid = ?", alice.getUniqueId().toString()));
        // The first island sits at x 0; the template's grass lies one block under the origin at y
        // 64.
        assertEquals(Material.GRASS_BLOCK, block(0, 63, 0));
        until(() -> alice.getLocation().getWorld() == sky(), "home");
        // Home is the origin plus homeOffset, (0, 65, 0), centred in the block at 0.5.
        assertEquals(new Location(sky(), 0.5, 65, 0.5), alice.getLocation().clone());
        cmd(alice, "island create basic", "You already have an island.");

        PaperPlayer bob = server.join("Bob");
        cmd(bob, "island create nope", "No such island template.");
        // An unknown template is refused before any creating message is sent.
        assertFalse(bob.shown().plainMessages().toString().contains("Creating"), "no creating message");
        cmd(bob, "island create vip", "You may not do that.");
        consumer.cancelCreate = true;
        // IslandConsumer cancels the pre-create event while cancelCreate is set, and the player is
        // told it was cancelled.
        cmd(bob, "island create basic", "That was cancelled.");
        consumer.cancelCreate = false;
        consumer.failBuild = true;
        // The template placed its blocks before failing, so the engine must remove them and not
        // keep an island row.
        cmd(bob, "island create basic", "Something went wrong.");
        consumer.failBuild = false;
        // Bob's failed island took the next slot, x 64, 64 blocks from Alice's at 0; the wait ends
        // when its grass is gone.
        until(() -> block(64, 63, 0) == Material.AIR, "rolled-back blocks cleared");
        assertEquals(1, sql("SELECT COUNT(*) FROM island_islands"));
        Island bobs = create(bob);
        until(() -> bobs.center().isPresent(), "center");
        // After the failure, Bob's real island gets x 64 again.
        assertEquals(64, bobs.center().get().getBlockX(), "the rolled-back slot is taken again");

        // Two quick creates both pass the existence check; the loser's insert conflict leaves the winner alone
        PaperPlayer carl = server.join("Carl");
        // Both calls start before either finishes, so both pass the existence check and only the
        // database insert decides the winner.
        CompletableFuture<Island> first = on(() -> api.createIsland(carl, "sky", "basic"));
        CompletableFuture<Island> second = on(() -> api.createIsland(carl, "sky", "basic"));
        until(() -> first.isDone() && second.isDone(), "both creates");
        Island won = first.isCompletedExceptionally() ? second.join() : first.join();
        assertEquals(Reason.ALREADY_HAS_ISLAND, failure(first.isCompletedExceptionally() ? first : second));
        // A few ticks let the winner's build land before its blocks are read.
        server.tick(5);
        Location c = won.center().orElseThrow();
        assertEquals(Material.GRASS_BLOCK, block(c.getBlockX(), 63, c.getBlockZ()));
        PaperPlayer dave = server.join("Dave");
        // Dave's island goes elsewhere, so the loser's conflict did not free the winner's slot.
        assertNotEquals(c.getBlockX(), create(dave).center().orElseThrow().getBlockX(), "the winner's slot stays taken");

        PaperPlayer erin = server.join("Erin");
        // Without a template name, create opens a menu; clicking slot 10 chooses a template and
        // creates the island.
        erin.chatCommand("island create");
        until(() -> "Create an island".equals(title(erin)), "create menu");
        click(erin, 10, ClickType.LEFT);
        sees(erin, "Your island is ready!");
    }

    PaperPlayer member(Island island, PaperPlayer owner, String name) {
        // Reuses a player already online, such as Bob after being kicked, otherwise joins a new
        // one.
        PaperPlayer p = server.player(name) != null ? server.player(name) : server.join(name);
        // Invite then accept through the API, each awaited so the member is in place before
        // returning.
        await(on(() -> api.members().invite(island.id(), owner.getUniqueId(), p.getUniqueId())));
        await(on(() -> api.members().acceptInvite(p.getUniqueId(), island.id())));
        return p;
    }

    void to(PaperPlayer p, double x, double y, double z) {
        // Teleports on the main thread so movement listeners, such as enter and exit tracking,
        // run.
        server.run(() -> p.teleport(new Location(sky(), x, y, z)));
    }

    String lore(PaperPlayer p, int slot) {
        return on(() -> {
            org.bukkit.inventory.ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
            // Returns an empty string for an empty slot; otherwise the plain text of every lore
            // line, joined as a list, so contains checks cover all lines.
            return item == null ? "" : String.valueOf(item.getItemMeta().lore().stream().map(standin.paper.Shown::plain).toList());
        });
    }

    /** Places (or breaks, with AIR) a block as the player would, through the game's event. */
    boolean place(PaperPlayer p, int x, int y, int z, Material m) {
        return on(() -> {
            org.bukkit.block.Block b = sky().getBlockAt(x, y, z);
            org.bukkit.event.block.BlockEvent e;
            if (m == Material.AIR) {
                e = new org.bukkit.event.block.BlockBreakEvent(b, p);
            } else {
                // For placing, the block is set first because BlockPlaceEvent describes a block
                // already in the world.
                b.setType(m);
                e = new org.bukkit.event.block.BlockPlaceEvent(b, b.getState(), b, new org.bukkit.inventory.ItemStack(m), p, true,
                        org.bukkit.inventory.EquipmentSlot.HAND);
            }
            server.getPluginManager().callEvent(e);
            // Both event types implement Cancellable; a listener that cancels makes the call
            // return false.
            boolean done = !((org.bukkit.event.Cancellable) e).isCancelled();
            // A break only takes effect when no listener cancelled it, matching how the game
            // removes the block afterwards.
            if (done && m == Material.AIR) b.setType(Material.AIR);
            return done;
        });
    }

    @Test
    void homeVisitAndSetHome() throws Exception {
        PaperPlayer alice = server.join("Alice"), bob = server.join("Bob");
        // Bob has no island yet, so home has nowhere to go.
        cmd(bob, "island home", "No such island.");
        Island a = create(alice);
        // Lookup by name ignores case: ALICE finds Alice's island.
        assertEquals(a.id(), await(on(() -> api.islandNamed("sky", "ALICE"))).orElseThrow().id(), "lookup by name");
        // x 40 lies outside Alice's island, whose radius is 16 around x 0.
        to(alice, 40, 65, 0);
        cmd(alice, "island sethome", "Stand on your island to do that.");
        to(alice, 3.5, 70, 2.5);
        // (3.5, 70, 2.5) is inside the island, so it becomes the new home checked after the
        // teleport.
        cmd(alice, "island sethome", "Island home set.");
        to(alice, 40, 65, 0);
        cmd(alice, "island home", "Welcome home.");
        assertEquals(new Location(sky(), 3.5, 70, 2.5), alice.getLocation().clone());
        cmd(bob, "island visit Alice", "Visiting Alice's island.");
        cmd(alice, "island lock", "The island is locked.");
        cmd(bob, "island visit Alice", "That island is closed.");
        // The bypass permission lets Bob through a locked island; it is removed again right after.
        bob.setPermission("speawaysdk.island.bypass", true);
        cmd(bob, "island visit Alice", "Visiting Alice's island.");
        bob.setPermission("speawaysdk.island.bypass", false);
        cmd(alice, "island unlock", "The island is open.");
        cmd(alice, "island ban Bob", "Bob was banned.");
        cmd(bob, "island visit Alice", "You are banned from that island.");
        // The API visit reports the ban as BANNED, not only as a chat message.
        assertEquals(Reason.BANNED, failure(on(() -> api.visit(bob, a.id()))));
        PaperPlayer carl = member(a, alice, "Carl");
        // Raising SET_HOME to co-owner leaves Carl, a plain member, without it, although he stands
        // on the island.
        await(on(() -> api.updateSettings(a.id(), alice.getUniqueId(),
                st -> st.withPermission(com.renlaza.speawaysdk.island.api.IslandPermission.SET_HOME,
                        com.renlaza.speawaysdk.island.api.IslandRole.CO_OWNER))));
        to(carl, 1, 65, 1);
        cmd(carl, "island sethome", "You may not do that.");
    }

    @Test
    void membershipCommands() throws Exception {
        PaperPlayer alice = server.join("Alice"), bob = server.join("Bob"), carl = server.join("Carl"), dave = server.join("Dave");
        Island a = create(alice);
        cmd(alice, "island invite Bob", "Invited Bob.");
        // The invite lasts the default 300 seconds before the config is changed below.
        sees(bob, "Alice invited you to Alice. /island accept within 300 seconds.");
        cmd(carl, "island accept", "You have no such invite.");
        cmd(bob, "island accept", "You joined Alice.");
        sees(alice, "Bob joined the island.");
        assertEquals(sky(), bob.getWorld());
        // The island allows two members, and Alice and Bob fill it.
        cmd(alice, "island invite Carl", "The island is full.");
        cmd(alice, "island invite Bob", "That player is already a member.");
        cmd(bob, "island kick Alice", "You may not do that.");
        cmd(alice, "island promote Bob", "Bob is now a co-owner.");
        sees(bob, "Your island role is now CO_OWNER.");
        cmd(alice, "island demote Bob", "Bob is now a member.");
        cmd(alice, "island coop Carl", "Carl is now coop.");
        sees(carl, "You are coop on Alice.");
        // Only one coop slot exists and Carl holds it.
        cmd(alice, "island coop Dave", "The island has no room for another coop player.");
        cmd(alice, "island uncoop Carl", "Carl is no longer coop.");
        // Carl is coop, not a member, so kick refuses him.
        cmd(alice, "island kick Carl", "That player is not a member.");
        cmd(alice, "island kick Bob", "Bob was kicked.");
        sees(bob, "You were kicked from Alice.");
        // A kicked member standing on the island is also sent off it, and the wait checks he left
        // the sky world.
        sees(bob, "You were sent off the island.");
        until(() -> bob.getWorld() != sky(), "Bob expelled");
        cmd(alice, "island coop Carl", "Carl is now coop.");
        to(carl, 2, 65, 2);
        cmd(alice, "island ban Carl", "Carl was banned.");
        sees(carl, "You were sent off the island.");
        // Banning a coop player removes the coop status too.
        assertTrue(island(alice).coops().isEmpty(), "a ban drops coop");
        cmd(alice, "island unban Carl", "Carl was unbanned.");

        member(a, alice, "Bob");
        alice.chatCommand("island transfer Bob");
        until(() -> "Transfer the island?".equals(title(alice)), "confirm");
        // Slot 11 of the confirm menu is the confirming button here and in later confirm menus.
        click(alice, 11, ClickType.LEFT);
        sees(alice, "Bob now owns the island.");
        // After the transfer the old owner stays on as co-owner.
        assertEquals(com.renlaza.speawaysdk.island.api.IslandRole.CO_OWNER, island(bob).roleOf(alice.getUniqueId()));
        alice.chatCommand("island leave");
        until(() -> "Leave the island?".equals(title(alice)), "confirm");
        click(alice, 11, ClickType.LEFT);
        sees(alice, "You left the island.");
        sees(bob, "Alice left the island.");
        bob.chatCommand("island leave");
        until(() -> "Leave the island?".equals(title(bob)), "confirm");
        click(bob, 11, ClickType.LEFT);
        // An owner cannot leave; the transfer made Bob owner.
        sees(bob, "Not possible for the island owner.");
        // Bob was invited twice, once by command and once through member, and both joined; the
        // leaves are Bob's kick and Alice's leave, as Bob's attempt was refused.
        assertEquals(List.of(2, 2, 3, 2), List.of(consumer.events(IslandInviteNetworkEvent.class).size(),
                consumer.events(IslandMemberJoinNetworkEvent.class).size(), consumer.events(IslandRoleChangeNetworkEvent.class).size(),
                consumer.events(IslandMemberLeaveNetworkEvent.class).size()));
        // The first leave event came from kicking Bob.
        assertTrue(consumer.events(IslandMemberLeaveNetworkEvent.class).get(0).isKicked());

        // an invite lives invite-expire-seconds
        server.run(() -> api.unregisterGameMode("sky"));
        Files.writeString(islands.resolve("config.yml"), "gameplay:\n  clear-blocks-per-tick: 10000000\n  invite-expire-seconds: 1\n");
        server.run(() -> api.registerGameMode(consumer.sky));
        long sent = System.currentTimeMillis();
        cmd(bob, "island invite Carl", "Invited Carl.");
        sees(carl, "/island accept within 1 seconds.");
        assertEquals(1, await(on(() -> api.members().pendingInvites(carl.getUniqueId()))).size());
        until(() -> await(on(() -> api.members().pendingInvites(carl.getUniqueId()))).isEmpty(), "invite expired");
        // The invite must not disappear before its one second has passed.
        assertTrue(System.currentTimeMillis() - sent >= 1_000, "not before its second");
        cmd(carl, "island accept", "You have no such invite.");
    }

    @Test
    void lockAndSettingsMenu() throws Exception {
        PaperPlayer alice = server.join("Alice"), carl = server.join("Carl");
        Island a = create(alice);
        PaperPlayer bob = member(a, alice, "Bob");
        cmd(alice, "island lock", "The island is locked.");
        // Settings are stored as JSON, with the lock stored as open false.
        assertEquals(1, sql("SELECT COUNT(*) FROM island_islands WHERE settings LIKE '%\"open\":false%'"));
        cmd(carl, "island visit Alice", "That island is closed.");
        cmd(alice, "island unlock", "The island is open.");
        alice.chatCommand("island settings");
        until(() -> "Island settings".equals(title(alice)), "settings menu");
        // After unlocking, slot 2 toggles open again and the menu reopens showing Off, matching
        // the closed island asserted later.
        click(alice, 2, ClickType.LEFT);
        until(() -> lore(alice, 2).contains("Off"), "reopened with the island closed");
        // Slot 6 turns PvP on.
        click(alice, 6, ClickType.LEFT);
        until(() -> lore(alice, 6).contains("On"), "pvp on");
        // Left click raises who may BREAK to co-owner, and right click lowers it back to member.
        click(alice, 9, ClickType.LEFT);
        until(() -> lore(alice, 9).contains("Co-owner"), "BREAK up");
        click(alice, 9, ClickType.RIGHT);
        until(() -> lore(alice, 9).contains("Needs: Member"), "BREAK down");
        var settings = island(alice).settings();
        assertFalse(settings.open());
        assertTrue(settings.pvp());
        bob.chatCommand("island settings");
        until(() -> "Island settings".equals(title(bob)), "settings menu");
        bob.shown().clear();
        // Bob is a member, so changing the lock is refused from the menu and, below, through the
        // API with NO_PERMISSION.
        click(bob, 2, ClickType.LEFT);
        sees(bob, "You may not do that.");
        assertEquals(Reason.NO_PERMISSION, failure(on(() -> api.updateSettings(a.id(), bob.getUniqueId(), st -> st.withPvp(false)))));
    }

    @Test
    void deleteAndReset() throws Exception {
        PaperPlayer alice = server.join("Alice"), bob = server.join("Bob");
        Island a = create(alice);
        place(alice, 2, 64, 2, Material.DIAMOND_BLOCK);
        // One diamond block is worth 100 points and is counted when placed.
        assertEquals(100, island(alice).points());
        alice.chatCommand("island reset");
        until(() -> "Reset the island?".equals(title(alice)), "confirm");
        click(alice, 11, ClickType.LEFT);
        sees(alice, "Resetting the island...");
        sees(alice, "The island was reset.");
        // Reset clears the placed diamond and rebuilds the template's grass.
        assertEquals(Material.AIR, block(2, 64, 2));
        assertEquals(Material.GRASS_BLOCK, block(0, 63, 0));
        // Points start from zero after a reset.
        assertEquals(0, island(alice).points());
        assertTrue(consumer.hooks.contains("reset Alice"));
        assertEquals(1, consumer.events(IslandResetEvent.class).size());

        cmd(bob, "island visit Alice", "Visiting");
        alice.chatCommand("island delete");
        until(() -> "Delete the island?".equals(title(alice)), "confirm");
        click(alice, 11, ClickType.LEFT);
        sees(alice, "The island was deleted.");
        // Delete sends visitors off and clears the island's blocks; both must happen before the
        // wait ends.
        until(() -> bob.getWorld() != sky() && block(0, 63, 0) == Material.AIR, "evacuated and cleared");
        assertEquals(List.of(1, 1), List.of(consumer.events(IslandDeleteEvent.class).size(), consumer.events(IslandDeleteNetworkEvent.class).size()));
        assertTrue(consumer.hooks.contains("deleted"));
        // Both the island row and its member rows are gone.
        assertEquals(0, sql("SELECT COUNT(*) FROM island_islands") + sql("SELECT COUNT(*) FROM island_members"));
        // Deleted slots stay in island_dirty_slots until cleared; the wait ends when the table is
        // empty.
        until(() -> { try { return sql("SELECT COUNT(*) FROM island_dirty_slots") == 0; } catch (Exception e) { return false; } }, "slot freed");
        // Once freed, slot x 0 goes to the next new island, Bob's.
        assertEquals(0, create(bob).center().orElseThrow().getBlockX(), "slot reused");

        alice.setOp(true);
        create(alice);
        // Alice as operator resets and deletes Bob's island by name through the admin commands.
        cmd(alice, "island admin reset Bob", "The island was reset.");
        alice.chatCommand("island admin delete Bob");
        until(() -> "Delete the island?".equals(title(alice)), "confirm");
        click(alice, 11, ClickType.LEFT);
        sees(alice, "The island was deleted.");
        // Deleting through the API removes Alice's own island, leaving no rows.
        await(on(() -> api.deleteIsland(island(alice).id())));
        assertEquals(0, sql("SELECT COUNT(*) FROM island_islands"));
    }

    @Test
    void levelFromBlockValues() throws Exception {
        PaperPlayer alice = server.join("Alice");
        Island a = create(alice);
        // Two diamonds add 200 points, breaking one takes 100 off, and breaking an air block
        // changes nothing, leaving 100.
        assertTrue(place(alice, 2, 64, 2, Material.DIAMOND_BLOCK));
        assertTrue(place(alice, 3, 64, 2, Material.DIAMOND_BLOCK));
        assertTrue(place(alice, 3, 64, 2, Material.AIR));
        assertTrue(place(alice, 4, 64, 2, Material.AIR));
        // Set directly without a block event, so live tracking does not count it.
        server.run(() -> sky().getBlockAt(20, 64, 0).setType(Material.DIAMOND_BLOCK));
        // 100 points gives level 1 under this mode's settings.
        assertEquals(List.of(100L, 1L), List.of(island(alice).points(), island(alice).level()));
        // Points are kept in memory and not yet written, so the database still holds 0.
        assertEquals(0, sql("SELECT points FROM island_islands"), "written at flush");
        cmd(alice, "island level", "Counting your island...");
        // The count reports 100, so the diamond set directly at x 20 is not part of the island's
        // total.
        sees(alice, "Island level 1 (100 points).");
        assertEquals(100, sql("SELECT points FROM island_islands"));
        IslandLevelCalculatedEvent e = consumer.events(IslandLevelCalculatedEvent.class).get(0);
        // Live tracking had already reached level 1, so previous and new level are both 1.
        assertEquals(List.of(1L, 1L, 100L), List.of(e.getPreviousLevel(), e.getLevel(), e.getPoints()));
        // A second count right away is refused with a wait in seconds.
        cmd(alice, "island level", "more seconds.");
        alice.setOp(true);
        cmd(alice, "island admin level Alice", "Island level counted.");
        for (int i = 0; i < 2; i++) place(alice, 2, 64, 2, Material.AIR);
        // The first break takes the score to 0 and the second must not push it lower.
        assertEquals(0, island(alice).points(), "never below zero");
    }

    @Test
    void topAndPlaceholders() {
        PaperPlayer alice = server.join("Alice"), bob = server.join("Bob"), carl = server.join("Carl");
        create(alice);
        create(bob);
        // Counting Alice's island gives her an entry for the top list.
        cmd(alice, "island level", "Island level 0");
        alice.chatCommand("island top");
        until(() -> "Top islands".equals(title(alice)), "top menu");
        // Slot 4 of the top menu holds the first-ranked island, Alice's.
        assertEquals("#1 Alice", on(() -> standin.paper.Shown.plain(alice.getOpenInventory().getTopInventory().getItem(4).getItemMeta().displayName())));
        assertTrue(lore(alice, 12).contains("Level: 0"));
        String all = "%island_name%|%island_level%|%island_has%|%island_role%|%island_members_sky%|%island_radius%|%island_server%";
        // Alice owns an island of one member with the base radius 16, hosted on the server named
        // server.
        assertEquals("Alice|0|true|Owner|1|16|server", me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(alice, all));
        // A player without an island gets false and an empty name.
        assertEquals("false|", me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(carl, "%island_has%|%island_name%"));
        server.tick(40);
        // The top placeholder is refreshed periodically, so the wait ticks until Alice ranks
        // first.
        until(() -> "Alice".equals(me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(alice, "%island_top_sky_1_name%")), "top refresh");
    }

    @Test
    void upgradesMenuAndAdminLevel() throws Exception {
        PaperPlayer alice = server.join("Alice");
        Island a = create(alice);
        PaperPlayer bob = member(a, alice, "Bob");
        alice.chatCommand("island upgrades");
        until(() -> "Island upgrades".equals(title(alice)), "upgrades menu");
        // At level 0 the next price is price(1) = 100.
        assertTrue(lore(alice, 0).contains("Level 0/3") && lore(alice, 0).contains("Next: 100"), lore(alice, 0));
        click(alice, 0, ClickType.LEFT);
        sees(alice, "Upgraded to level 1.");
        until(() -> lore(alice, 0).contains("Next: 200"), "reopened");
        // Level 1 gives 16 + 4 * 1 = 20.
        assertEquals(20, island(alice).protectionRadius());
        // The upgrade level is stored per upgrade id.
        assertEquals(1, sql("SELECT level FROM island_upgrades WHERE upgrade_id = 'size'"));
        alice.setOp(true);
        cmd(alice, "island admin upgrade Alice size 3", "Upgrade level set.");
        // Level 3 would give 28, but the radius stops at 24.
        assertEquals(24, island(alice).protectionRadius(), "capped at the maximum radius");
        alice.chatCommand("island upgrades");
        until(() -> lore(alice, 0).contains("Maxed"), "maxed");
        alice.shown().clear();
        click(alice, 0, ClickType.LEFT);
        server.tick(5);
        // Clicking a maxed upgrade produces no message.
        assertTrue(alice.shown().plainMessages().isEmpty());
        bob.chatCommand("island upgrades");
        until(() -> "Island upgrades".equals(title(bob)), "upgrades menu");
        await(on(() -> api.updateSettings(a.id(), alice.getUniqueId(), st -> st)));
        cmd(alice, "island admin upgrade Alice size 0", "Upgrade level set.");
        bob.chatCommand("island upgrades");
        // Reset to level 0, Bob's newly opened menu shows 0/3 again.
        until(() -> lore(bob, 0).contains("Level 0/3"), "fresh menu");
        click(bob, 0, ClickType.LEFT);
        // Bob, a member, may not buy upgrades.
        sees(bob, "You may not do that.");
    }

    /**
     * Task definition for the tests whose reward appends its id and completion count to the shared
     * rewards list, and which matches only the key STONE.
     */
    record Task(String id, com.renlaza.speawaysdk.island.api.task.TaskType type, long goal, int maxCompletions,
                java.util.Map<Material, Integer> requiredItems, List<String> rewards)
            implements com.renlaza.speawaysdk.island.api.task.TaskDefinition {
        public String gameModeId() { return "sky"; }
        public List<String> requires() { return List.of(); }
        public boolean consumeItems() { return true; }
        public java.util.function.Consumer<com.renlaza.speawaysdk.island.api.task.TaskCompletion> reward() {
            return c -> rewards.add(id + " " + c.completions());
        }
        public boolean matches(String key) { return key.equals("STONE"); }
        public net.kyori.adventure.text.Component displayName() { return net.kyori.adventure.text.Component.text(id); }
        public List<net.kyori.adventure.text.Component> description() { return List.of(); }
        public org.bukkit.inventory.ItemStack icon() { return new org.bukkit.inventory.ItemStack(Material.PAPER); }
    }

    @Test
    void tasksAdvanceFromPlayAndCompleteOnce() throws Exception {
        PaperPlayer alice = server.join("Alice");
        Island a = create(alice);
        List<String> rewards = new java.util.concurrent.CopyOnWriteArrayList<>();
        var T = com.renlaza.speawaysdk.island.api.task.TaskType.class;
        server.run(() -> {
            // mine needs three matching block breaks and completes at most once; give needs two
            // dirt submitted; grow needs the island level; own is advanced only by explicit
            // increments.
            api.tasks().register(new Task("mine", Enum.valueOf(T, "BREAK_BLOCK"), 3, 1, java.util.Map.of(), rewards));
            api.tasks().register(new Task("give", Enum.valueOf(T, "SUBMIT_ITEMS"), 1, 1, java.util.Map.of(Material.DIRT, 2), rewards));
            api.tasks().register(new Task("grow", Enum.valueOf(T, "ISLAND_LEVEL"), 1, 1, java.util.Map.of(), rewards));
            api.tasks().register(new Task("own", Enum.valueOf(T, "CUSTOM"), 2, 0, java.util.Map.of(), rewards));
        });
        // No progress is recorded before anything happens.
        assertTrue(await(on(() -> api.tasks().progress(a.id()))).isEmpty());
        // Breaking air blocks matches nothing, so mine gains no progress.
        for (int i = 0; i < 4; i++) place(alice, 5 + i, 64, 5, Material.AIR);
        for (int i = 0; i < 3; i++) {
            // Stone is set directly each round and then broken through the event, so only the
            // breaks count: three of them finish mine.
            server.run(() -> sky().getBlockAt(1, 63, 1).setType(Material.STONE));
            place(alice, 1, 63, 1, Material.AIR);
        }
        sees(alice, "Task completed: mine");
        place(alice, 1, 63, 1, Material.STONE);
        // A fourth stone break must not complete mine again, as it completes once.
        place(alice, 1, 63, 1, Material.AIR);
        // An increment of 2 reaches own's goal of 2 in one step.
        server.run(() -> api.tasks().increment(alice, "own", 2));
        until(() -> rewards.contains("own 1"), "custom task");
        // Only mine and own have completed, each once, in that order.
        assertEquals(List.of("mine 1", "own 1"), rewards, "mine completes once");
        alice.chatCommand("island tasks");
        until(() -> "Island tasks".equals(title(alice)), "tasks menu");
        alice.shown().clear();
        click(alice, 1, ClickType.LEFT);
        // Clicking the give task without the dirt is refused.
        sees(alice, "The requirements are not met.");
        server.run(() -> alice.getInventory().addItem(new org.bukkit.inventory.ItemStack(Material.DIRT, 3)));
        // With three dirt in hand, submitting takes the two required and completes give.
        click(alice, 1, ClickType.LEFT);
        until(() -> rewards.contains("give 1"), "submitted from the menu");
        until(() -> on(() -> alice.getOpenInventory().getTopInventory().getItem(1)) instanceof org.bukkit.inventory.ItemStack i
                && i.getType() == Material.LIME_STAINED_GLASS_PANE, "reopened with the task done");
        // One dirt is left: three given, two consumed.
        assertEquals(1, on(() -> java.util.Arrays.stream(alice.getInventory().getStorageContents())
                .filter(i -> i != null && i.getType() == Material.DIRT).mapToInt(org.bukkit.inventory.ItemStack::getAmount).sum()));
        place(alice, 2, 64, 2, Material.DIAMOND_BLOCK);
        // One diamond block brings the island to level 1, which completes grow.
        cmd(alice, "island level", "Island level 1");
        until(() -> rewards.contains("grow 1"), "level task");
        assertEquals(3, consumer.events(IslandTaskCompleteEvent.class).stream().filter(e -> e.getPlayer() == alice).count());
        // Unregistering the last mode writes pending task progress to the database.
        server.run(() -> api.unregisterGameMode("sky"));
        // mine is stored with its single completion.
        assertEquals(1, sql("SELECT completions FROM island_task_progress WHERE task_id = 'mine'"));
        // own is stored with no progress left after its completion.
        assertEquals(0, sql("SELECT progress FROM island_task_progress WHERE task_id = 'own'"));
    }

    @Test
    void taskProgressOutlivesAFailedReadAndWrite() throws Exception {
        PaperPlayer alice = server.join("Alice");
        Island a = create(alice);
        var custom = Enum.valueOf(com.renlaza.speawaysdk.island.api.task.TaskType.class, "CUSTOM");
        server.run(() -> api.tasks().register(new Task("own", custom, 3, 0, java.util.Map.of(), List.of())));
        // a failed read is not kept: the next load reads again
        sql("ALTER TABLE island_task_progress RENAME TO held");
        assertEquals(Reason.INTERNAL, failure(on(() -> api.tasks().progress(a.id()))));
        sql("ALTER TABLE held RENAME TO island_task_progress");
        // With the table restored, a new load reads again and succeeds.
        assertTrue(await(on(() -> api.tasks().progress(a.id()))).isEmpty());
        // a failed write keeps the island dirty: the next flush writes it
        to(alice, 1, 65, 1);
        // Alice stands on her island, so the increment applies to it.
        server.run(() -> api.tasks().increment(alice, "own", 1));
        until(() -> await(on(() -> api.tasks().progress(a.id()))).containsKey("own"), "counted");
        // A second mode keeps the engine running while sky2 is unregistered, so that flush happens
        // with the table renamed and fails.
        server.run(() -> api.registerGameMode(new Delegate(consumer.sky, "sky2", false)));
        sql("ALTER TABLE island_task_progress RENAME TO held");
        server.run(() -> api.unregisterGameMode("sky2"));
        sql("ALTER TABLE held RENAME TO island_task_progress");
        // Unregistering sky flushes again with the table restored, writing the progress kept from
        // the failed write.
        server.run(() -> api.unregisterGameMode("sky"));
        assertEquals(1, sql("SELECT progress FROM island_task_progress WHERE task_id = 'own'"));
    }

    @Test
    void protectionAndMovement() {
        PaperPlayer alice = server.join("Alice"), bob = server.join("Bob");
        Island a = create(alice);
        to(bob, 1.5, 65, 1.5);
        // Teleporting onto the island fires exactly one enter event for Bob.
        assertEquals(1, consumer.events(IslandEnterEvent.class).stream().filter(e -> e.getPlayer() == bob).count());
        // Bob is neither member nor coop, so breaking Alice's block is denied with an action-bar
        // message.
        assertFalse(place(bob, 1, 63, 0, Material.AIR));
        assertEquals("You may not do that here.", standin.paper.Shown.plain(bob.shown().actionBars().get(0)));
        // x 40 is on no island, and building there is refused.
        assertFalse(place(bob, 40, 63, 0, Material.STONE));
        assertTrue(bob.shown().actionBars().stream().map(standin.paper.Shown::plain).anyMatch("You can only build on an island."::equals));
        assertTrue(place(alice, 1, 63, 0, Material.AIR));
        bob.setPermission("speawaysdk.island.bypass", true);
        // The bypass permission lets Bob place on Alice's island.
        assertTrue(place(bob, 1, 63, 1, Material.STONE));
        bob.setPermission("speawaysdk.island.bypass", false);
        // This listener approves every protection check and stays registered for the rest of the
        // test, so Bob may place after that.
        server.getPluginManager().registerEvent(com.renlaza.speawaysdk.island.api.event.IslandProtectionCheckEvent.class, consumer,
                org.bukkit.event.EventPriority.NORMAL, (l, e) -> ((IslandProtectionCheckEvent) e).setAllowed(true), consumer);
        assertTrue(place(bob, 1, 63, 2, Material.STONE));
        to(alice, 2, 65, 2);
        // PvP is off by default, so Bob hitting Alice on the island is cancelled.
        var hit = new org.bukkit.event.entity.EntityDamageByEntityEvent(bob, alice,
                org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1);
        server.run(() -> server.getPluginManager().callEvent(hit));
        assertTrue(hit.isCancelled());
        assertTrue(bob.shown().actionBars().stream().map(standin.paper.Shown::plain).anyMatch("PvP is off here."::equals));
        // Flow from x 16 to x 17 crosses the edge of the radius-16 island, so it is cancelled.
        var flow = on(() -> new org.bukkit.event.block.BlockFromToEvent(sky().getBlockAt(16, 64, 0), sky().getBlockAt(17, 64, 0),
                org.bukkit.block.BlockFace.EAST));
        server.run(() -> server.getPluginManager().callEvent(flow));
        assertTrue(flow.isCancelled(), "fluids stay inside");
        // A mutable list, since the listener removes blocks from it; (30, 63, 0) is outside and
        // removed, (3, 63, 0) stays.
        List<org.bukkit.block.Block> blocks = new java.util.ArrayList<>(on(() -> List.of(sky().getBlockAt(3, 63, 0), sky().getBlockAt(30, 63, 0))));
        server.run(() -> server.getPluginManager().callEvent(new org.bukkit.event.entity.EntityExplodeEvent(bob,
                new Location(sky(), 2, 63, 0), blocks, 1f)));
        assertEquals(1, blocks.size(), "explosions stay inside");

        to(bob, 40, 65, 0);
        // Leaving to x 40 fires one exit event.
        until(() -> consumer.events(IslandExitEvent.class).size() == 1, "exit");
        cmd(alice, "island lock", "The island is locked.");
        bob.shown().clear();
        to(bob, 1.5, 65, 1.5);
        // With the island locked, Bob's teleport onto it is refused and he stays in the main
        // world.
        sees(bob, "That island is closed.");
        assertEquals("world", bob.getWorld().getName());
        // Falling to y -100 above the island sends Alice home, at y 65.
        server.run(() -> server.getPluginManager().callEvent(new org.bukkit.event.player.PlayerMoveEvent(alice,
                alice.getLocation(), new Location(sky(), 2.5, -100, 2.5))));
        until(() -> alice.getLocation().getY() == 65, "void → home");
    }

    @Test
    void infoModeHelpAndCustomSubcommands() {
        PaperPlayer alice = server.join("Alice");
        create(alice);
        cmd(alice, "island info", "Island Alice");
        // The member line shows the limit of two.
        sees(alice, "Members (2 max): Alice");
        cmd(alice, "island mode", "Game modes: sky");
        cmd(alice, "island mode sky", "Game mode sky selected.");
        cmd(alice, "island mode nope", "No such island game mode.");
        cmd(alice, "is help", "/is create [template]");
        cmd(alice, "island bogus", "Unknown subcommand. Try /island help.");
        List<String> console = new java.util.concurrent.CopyOnWriteArrayList<>();
        server.run(() -> server.dispatchCommand(server.createCommandSender(c -> console.add(standin.paper.Shown.plain(c))), "island"));
        // The command refuses senders that are not players.
        assertEquals(List.of("Only players can use island commands."), console);
        var command = server.getCommandMap().getCommand("island");
        // Completion filters subcommands by prefix, lists template names after create and matches
        // visit names ignoring case.
        assertEquals(List.of("create"), on(() -> command.tabComplete(alice, "island", new String[] {"cr"})));
        assertEquals(List.of("basic", "vip"), on(() -> command.tabComplete(alice, "island", new String[] {"create", ""})));
        assertEquals(List.of("Alice"), on(() -> command.tabComplete(alice, "island", new String[] {"visit", "a"})));

        // An extra subcommand registered through the API, answering to hello and its alias hi.
        var hello = new com.renlaza.speawaysdk.island.api.IslandCommands.IslandSubcommand() {
            public String name() { return "hello"; }
            public java.util.Collection<String> aliases() { return List.of("hi"); }
            public String permission() { return ""; }
            public void execute(org.bukkit.entity.Player p, String mode, String[] args) {
                p.sendMessage("hello " + mode + " " + List.of(args));
            }
            public List<String> complete(org.bukkit.entity.Player p, String[] args) { return List.of("x"); }
        };
        server.run(() -> api.commands().register(hello));
        // The handler gets the player's game mode and the arguments after the subcommand name.
        cmd(alice, "island hello a b", "hello sky [a, b]");
        cmd(alice, "island hi", "hello sky []");
        // Registering a subcommand named create from the test thread is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> api.commands().register(new Delegated(hello, "create")));
        server.run(() -> api.commands().unregister("hello"));
        // After unregistering, hello falls back to the unknown-subcommand reply.
        cmd(alice, "island hello", "Unknown subcommand.");
    }

    /**
     * Wraps a subcommand but reports its own name.
     */
    record Delegated(com.renlaza.speawaysdk.island.api.IslandCommands.IslandSubcommand d, String name)
            implements com.renlaza.speawaysdk.island.api.IslandCommands.IslandSubcommand {
        public java.util.Collection<String> aliases() { return List.of(); }
        public String permission() { return ""; }
        public void execute(org.bukkit.entity.Player p, String m, String[] a) { }
        public List<String> complete(org.bukkit.entity.Player p, String[] a) { return List.of(); }
    }

    @Test
    void mainAndMemberMenus() {
        PaperPlayer alice = server.join("Alice");
        Island a = create(alice);
        PaperPlayer bob = member(a, alice, "Bob");
        alice.chatCommand("island");
        until(() -> "Island".equals(title(alice)), "main menu");
        // Slot 4 of the main menu shows the island's name.
        assertTrue(on(() -> standin.paper.Shown.plain(alice.getOpenInventory().getTopInventory().getItem(4).getItemMeta().displayName())).equals("Alice"));
        click(alice, 11, ClickType.LEFT);
        until(() -> "Island members".equals(title(alice)), "members menu");
        // Slot 1 of the members menu holds Bob, shown as a member.
        assertTrue(lore(alice, 1).contains("Role: Member"), lore(alice, 1));
        click(alice, 1, ClickType.LEFT);
        until(() -> "Member Bob".equals(title(alice)), "member actions");
        // Slot 11 of the member actions menu promotes Bob to co-owner.
        click(alice, 11, ClickType.LEFT);
        sees(alice, "Bob is now a co-owner.");
        // Moves Alice off the island so the home button has somewhere to take her.
        to(alice, 40, 65, 0);
        alice.chatCommand("island");
        until(() -> "Island".equals(title(alice)), "main menu");
        click(alice, 10, ClickType.LEFT);
        sees(alice, "Welcome home.");
    }
}
