/*
 * Runs integration tests of the island engine in NETWORK mode with two servers sharing one
 * database and one Redis: server a runs inside this JVM and server b runs in a child process
 * driven through its standard input and output. Each test starts from dropped island_ tables and
 * cleared Redis keys, starts b and waits for its "ready" answer, and only then starts a with the
 * main plug-in and the consumer plug-in. Commands go to b as text lines, and a reader thread
 * queues b's answer lines, so every command must take exactly one answer in order. State that
 * spreads asynchronously through the directory, Redis and network events is checked by polling
 * against a 20-second deadline.
 */
package com.renlaza.speawaysdk.island.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.island.IslandConsumer;
import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandApi;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.IslandOperationException.Reason;
import com.renlaza.speawaysdk.island.api.event.IslandDeleteNetworkEvent;
import com.renlaza.speawaysdk.island.api.event.IslandInviteNetworkEvent;
import com.renlaza.speawaysdk.island.api.event.IslandMemberJoinNetworkEvent;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import redis.clients.jedis.JedisPooled;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/**
 * Island engine in NETWORK mode: MariaDB and Redis on 127.0.0.1 (started by .ci/run), server "a" in this
 * JVM, server "b" in a child JVM ({@link NetworkNode}); both share one database and one Redis.
 */
class IslandNetworkTest {
    /**
     * Connection settings used both for the test's own JDBC queries and, through config(), for
     * each server's storage section.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/islands", USER = "islands", PASSWORD = "islands-test";
    @TempDir Path dir;
    PaperServer a;
    IslandConsumer consumer;
    final IslandApi api = IslandEngine.api();
    JedisPooled redis;
    Process b;
    PrintWriter toB;
    final BlockingQueue<String> fromB = new LinkedBlockingQueue<>();

    /**
     * Builds the servers' YAML config; the storage type is a parameter so a test can write SQLITE
     * and check that NETWORK mode rejects it. The 1-second heartbeat and 3-second timeout let a
     * killed server drop out of the directory within a few seconds.
     */
    static String config(String id, String storage) {
        return "mode: NETWORK\nserver-id: " + id + "\nstorage:\n  type: " + storage + "\n  host: 127.0.0.1\n  port: 3306\n"
                + "  database: islands\n  username: " + USER + "\n  password: " + PASSWORD + "\n  pool-size: 4\n"
                + "network:\n  redis-url: redis://127.0.0.1:6379\n  heartbeat-interval-seconds: 1\n  heartbeat-timeout-seconds: 3\n"
                + "  lock-timeout-seconds: 2\n  request-timeout-seconds: 10\ngameplay:\n  clear-blocks-per-tick: 10000000\n";
    }

    /**
     * Writes the islands config for the given server id and a skins.yml with skins disabled under
     * root/plugins/RenlazaSDK, creating the directories first; it returns the islands directory,
     * which the callers here do not use.
     */
    static Path prepare(Path root, String id) throws IOException {
        Path islands = root.resolve("plugins/RenlazaSDK/islands");
        Files.createDirectories(islands);
        Files.writeString(islands.resolve("config.yml"), config(id, "MYSQL"));
        Files.writeString(root.resolve("plugins/RenlazaSDK/skins.yml"), "enabled: false\n");
        return islands;
    }

    /**
     * Probes a local port with a 500 ms connect timeout; any IOException, including a refused
     * connection, counts as unreachable.
     */
    static boolean reachable(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @BeforeEach
    void start() throws Exception {
        // An assumption rather than an assertion, so every test here is skipped, not failed, when
        // either service is absent.
        Assumptions.assumeTrue(reachable(3306) && reachable(6379), "MariaDB and Redis on 127.0.0.1");
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
             ResultSet rs = c.getMetaData().getTables("islands", null, "island_%", null)) {
            // Foreign key checks are turned off on this same connection, because the setting is
            // per session, so the tables can be dropped in whatever order the metadata lists them.
            c.createStatement().execute("SET FOREIGN_KEY_CHECKS = 0");
            while (rs.next()) c.createStatement().execute("DROP TABLE " + rs.getString("TABLE_NAME"));
        }
        redis = new JedisPooled("127.0.0.1", 6379);
        // Removes keys left by earlier runs: engine keys, pending teleports and invites, so stale
        // leases or records cannot change a test's outcome.
        for (String pattern : new String[] {"renlaza:islands:*", "tp:*", "invite:*"}) {
            redis.keys(pattern).forEach(redis::del);
        }
        Path bDir = dir.resolve("b");
        prepare(bDir, "b");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // b runs with the same java binary and class path as this JVM, NetworkNode as its main
        // class and its own directory as the argument; its stderr goes to b.log in the temporary
        // directory.
        b = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), NetworkNode.class.getName(), bDir.toString())
                .redirectError(dir.resolve("b.log").toFile()).start();
        // Auto-flush is on, so every println reaches b at once instead of waiting in a buffer.
        toB = new PrintWriter(new OutputStreamWriter(b.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(b.getInputStream(), StandardCharsets.UTF_8))) {
                // Only lines starting with "> " count as answers; the prefix is stripped and any
                // other output from b is dropped.
                for (String line; (line = in.readLine()) != null; ) if (line.startsWith("> ")) fromB.add(line.substring(2));
            } catch (IOException ignored) { }
        });
        // As a daemon the reader cannot keep the test JVM alive; it ends on its own when b's
        // output reaches end of stream.
        reader.setDaemon(true);
        reader.start();
        // Up to 60 seconds for b's first answer, because the child JVM has to boot before it can
        // print "ready".
        assertEquals("ready", answer(60), "b started");
        prepare(dir.resolve("a"), "a");
        a = PaperServer.start(dir.resolve("a"), true);
        a.loadPlugin("plugin.yml");
        consumer = (IslandConsumer) a.loadPlugin("island/consumer.yml");
        a.enablePlugins();
    }

    @AfterEach
    void stop() throws Exception {
        // b may already be dead when a test has killed it, hence the isAlive check; otherwise it
        // is asked to stop and is killed only if it has not exited within 20 seconds.
        if (a != null) a.stop();
        if (b != null && b.isAlive()) {
            toB.println("stop");
            if (!b.waitFor(20, TimeUnit.SECONDS)) b.destroyForcibly();
        }
        if (redis != null) redis.close();
    }

    // ---- helpers

    String answer(int seconds) throws InterruptedException {
        // A null from poll means no answer in time and fails the test; answers are matched to
        // commands by order alone.
        String line = fromB.poll(seconds, TimeUnit.SECONDS);
        assertNotNull(line, "b answers");
        return line;
    }

    /** One command to server b, its answer. */
    String b(String line) throws InterruptedException {
        toB.println(line);
        return answer(30);
    }

    /**
     * Polls every 20 ms for up to 20 seconds; the what object is only turned into text in the
     * failure message, so the describers below build their text lazily.
     */
    void until(BooleanSupplier done, Object what) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits until b's answer to the command contains the text. */
    void untilB(String line, String text) {
        // A one-element array lets the lambda record b's latest answer so the timeout message can
        // show it.
        String[] last = {""};
        until(() -> {
            try { return (last[0] = b(line)).contains(text); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }, (Object) new Object() { public String toString() { return "b: " + line + " → '" + text + "' in " + last[0]; } });
    }

    void sees(PaperPlayer p, String text) {
        until(() -> p.shown().plainMessages().stream().anyMatch(m -> m.contains(text)),
                new Object() { public String toString() { return p.getName() + " to see '" + text + "' in " + p.shown().plainMessages(); } });
    }

    void cmd(PaperPlayer p, String line, String reply) {
        // Clearing first means sees() can only match a reply to this command, not an older
        // message.
        p.shown().clear();
        p.chatCommand(line);
        sees(p, reply);
    }

    <T> T await(CompletableFuture<T> f) {
        // Waits by polling so a stuck future fails with its description, then join returns the
        // value or rethrows the failure wrapped in a CompletionException.
        until(f::isDone, f);
        return f.join();
    }

    static IslandEngine engine() {
        return IslandEngine.running();
    }

    /** The live servers a's directory sees, with their player counts. */
    static Map<String, Integer> live() {
        // Only servers that list the "sky" game mode count; Collectors.toMap throws if two entries
        // share a server id.
        return engine().directory.liveServers().stream()
                .filter(s -> s.gameModes().contains("sky"))
                .collect(Collectors.toMap(s -> s.serverId(), s -> s.players()));
    }

    static String sql(String query, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement st = c.prepareStatement(query)) {
            // JDBC parameters are 1-based, so params[0] binds the first placeholder.
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            try (ResultSet rs = st.executeQuery()) {
                // Returns the first column of the first row as text, or null when the query finds
                // no row.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The last BungeeCord message a sent for the player, as "Subchannel server". */
    static String connect(PaperPlayer p) throws IOException {
        var sent = p.sentPluginMessages();
        assertFalse(sent.isEmpty(), "a plug-in message");
        var last = sent.get(sent.size() - 1);
        assertEquals("BungeeCord", last.channel());
        // The payload holds two modified-UTF-8 strings, subchannel then server name, so a message
        // asking to connect to b reads back as "Connect b".
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(last.data()));
        return in.readUTF() + " " + in.readUTF();
    }

    /** Alice (with a second player on a, none on b) creates her island from a: PLAYER_COUNT puts it on b. */
    Island aliceOnB(PaperPlayer alice) {
        // With Alice and Filler, a has 2 players and b has 0, so host selection by player count
        // has to pick b.
        a.join("Filler");
        until(() -> live().equals(Map.of("a", 2, "b", 0)), "a=2 b=0 in the directory");
        cmd(alice, "island create basic", "Your island is ready!");
        sees(alice, "Sending you to b...");
        return await(a.call(() -> api.islandOf(alice.getUniqueId(), "sky"))).orElseThrow();
    }

    @Test
    void networkStartSharesTheSchemaAndTheDirectory() throws Exception {
        a.run(() -> api.unregisterGameMode("sky"));
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            // Holding the migration lock on this session makes a's re-registration block; after
            // 700 ms it must still be waiting.
            c.createStatement().executeQuery("SELECT GET_LOCK('renlaza_islands_migrate', 5)").close();
            CompletableFuture<Void> restart = CompletableFuture.runAsync(() -> a.run(() -> api.registerGameMode(consumer.sky)));
            Thread.sleep(700);
            assertFalse(restart.isDone(), "a restart waits while another server migrates");
            // MySQL named locks belong to the session, so the lock is released on the same
            // connection that took it.
            c.createStatement().execute("DO RELEASE_LOCK('renlaza_islands_migrate')");
            await(restart);
        }
        assertEquals("1", sql("SELECT COUNT(*) FROM island_schema"), "schema migrated once");
        PaperPlayer alice = a.join("Alice");
        b("join Bob");
        until(() -> live().equals(Map.of("a", 1, "b", 1)), "a and b with their players");
        b("quit Bob");
        Island island = aliceOnB(alice);

        // A forced kill skips b's shutdown, so b can only leave the directory through the 3-second
        // heartbeat timeout.
        b.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        until(() -> !live().containsKey("b"), "b drops out after the heartbeat timeout");
        cmd(alice, "island home", "The island's server is offline.");
        // handle turns the outcome into the exception, or null on success, and unwrap reaches the
        // IslandOperationException inside it.
        assertEquals(Reason.HOST_OFFLINE, IslandOperationException.unwrap(
                await(a.call(() -> api.deleteIsland(island.id())).handle((v, e) -> e))).reason());

        // b is gone and a hosts no sky islands: no live host
        a.run(() -> api.unregisterGameMode("sky"));
        // Adds hosted-game-modes [other] under network, so after re-registering, a no longer
        // offers to host sky islands.
        Files.writeString(dir.resolve("a/plugins/RenlazaSDK/islands/config.yml"),
                config("a", "MYSQL").replace("network:\n", "network:\n  hosted-game-modes: [other]\n"));
        a.run(() -> api.registerGameMode(consumer.sky));
        cmd(a.join("Hal"), "island create basic", "No server can host an island now.");

        a.run(() -> api.unregisterGameMode("sky"));
        Files.writeString(dir.resolve("a/plugins/RenlazaSDK/islands/config.yml"), config("a", "SQLITE"));
        a.run(() -> assertEquals("Island NETWORK mode needs storage.type: MYSQL",
                assertThrows(IllegalStateException.class, () -> api.registerGameMode(consumer.sky)).getMessage()));
    }

    @Test
    void aRestartTakesTheDriverThatDriverManagerDoesNotSee() throws Exception {
        // As a plug-in's class loader leaves it: DriverManager does not see the driver inside the plug-in's jar.
        Driver mysql = DriverManager.getDriver(URL);
        // Deregistered so that the engine's restart must find the driver without DriverManager;
        // the finally block registers it again for the tests that follow.
        DriverManager.deregisterDriver(mysql);
        try {
            a.run(() -> api.unregisterGameMode("sky"));
            a.run(() -> api.registerGameMode(consumer.sky));
            until(() -> live().containsKey("a"), "a hosts sky again");
        } finally {
            DriverManager.registerDriver(mysql);
        }
    }

    @Test
    void createGoesToTheLessLoadedHost() throws Exception {
        PaperPlayer alice = a.join("Alice");
        Island island = aliceOnB(alice);
        assertEquals("b", sql("SELECT host_server FROM island_islands WHERE id = ?", island.id().toString()));
        assertEquals("GRASS_BLOCK", b("block 0 63 0"), "built on b");
        // The same coordinates in a's world stay air, which shows the island was built only on b.
        assertEquals("AIR", a.call(() -> a.getWorld("sky_world").getBlockAt(0, 63, 0).getType().name()), "not on a");
        assertEquals("Connect b", connect(alice), "sent to b for home");

        // X and Y join b, giving a=2 (Alice, Filler) and b=2, a tie that the test expects to
        // settle on a for Filler's island.
        b("join X");
        b("join Y");
        until(() -> live().equals(Map.of("a", 2, "b", 2)), "a tie");
        PaperPlayer filler = a.player("Filler");
        cmd(filler, "island create basic", "Your island is ready!");
        until(() -> a.call(() -> filler.getWorld().getName()).equals("sky_world"), "Filler home on a");
        assertEquals("a", sql("SELECT host_server FROM island_islands WHERE owner_uuid = ?", filler.getUniqueId().toString()));

        // ISLAND_COUNT: b, without players, hosts two islands and a one, so a new island stays on a
        b("cmd X island create basic");
        untilB("seen X", "Your island is ready!");
        b("quit X");
        b("quit Y");
        // Re-registering makes a read the new config with ISLAND_COUNT; with X and Y gone, a has 3
        // players (Alice, Filler, Gus) and b has none, yet a holds fewer islands, 1 against b's 2.
        a.run(() -> api.unregisterGameMode("sky"));
        Files.writeString(dir.resolve("a/plugins/RenlazaSDK/islands/config.yml"),
                config("a", "MYSQL").replace("network:\n", "network:\n  host-selection: ISLAND_COUNT\n"));
        a.run(() -> api.registerGameMode(consumer.sky));
        PaperPlayer gus = a.join("Gus");
        until(() -> live().equals(Map.of("a", 3, "b", 0)), "a=3 b=0 in the directory");
        cmd(gus, "island create basic", "Your island is ready!");
        assertEquals("a", sql("SELECT host_server FROM island_islands WHERE owner_uuid = ?", gus.getUniqueId().toString()));
    }

    @Test
    void homeOnAnotherServerSwitchesAndCompletesOnArrival() throws Exception {
        PaperPlayer alice = a.join("Alice");
        aliceOnB(alice);
        // Counting before the command checks below that exactly one new plug-in message was sent.
        int sent = alice.sentPluginMessages().size();
        // The pending-teleport record is deleted so the TTL read below belongs to the record this
        // home command writes.
        redis.del("tp:" + alice.getUniqueId());
        cmd(alice, "island home", "Sending you to b...");
        assertEquals("Connect b", connect(alice));
        assertEquals(sent + 1, alice.sentPluginMessages().size());
        long ttl = redis.pttl("tp:" + alice.getUniqueId());
        assertTrue(ttl > 20_000 && ttl <= 30_000, "pending teleport lives pendingTeleportSeconds: " + ttl);

        // Alice leaves a and joins b, where the pending teleport is completed at the island spawn
        // and its record removed.
        a.quit(alice);
        b("join Alice");
        untilB("where Alice", "in sky_world at 0.5 65.0 0.5");
        assertFalse(redis.exists("tp:" + alice.getUniqueId()), "the record is taken");
    }

    @Test
    void remoteOperationsRunOnTheHostUnderTheIslandLease() throws Exception {
        PaperPlayer alice = a.join("Alice");
        Island island = aliceOnB(alice);
        UUID id = island.id();
        // One diamond block is what the level command below reports as level 1 with 100 points.
        assertEquals("DIAMOND_BLOCK", b("set 1 64 1 DIAMOND_BLOCK"));
        cmd(alice, "island level", "Island level 1 (100 points).");

        Island reset = await(a.call(() -> api.resetIsland(id, "basic")));
        assertEquals(0, reset.points());
        assertEquals("AIR", b("block 1 64 1"), "reset cleared b's blocks");
        assertEquals("GRASS_BLOCK", b("block 0 63 0"), "and rebuilt them");

        String lease = "renlaza:islands:lock:" + id;
        // Writing a foreign value to the island's lease key makes an update from a fail with
        // Reason.LOCKED.
        redis.set(lease, "held-elsewhere");
        assertEquals(Reason.LOCKED, IslandOperationException.unwrap(await(a.call(() ->
                api.updateSettings(id, alice.getUniqueId(), s -> s.withPvp(true))).handle((v, e) -> e))).reason());
        // This time the lease is released after 300 ms, well within the 2-second lock timeout, so
        // a's update waits for it and Bob's lock on b also goes through, one after the other.
        redis.set(lease, "held-elsewhere");
        b("join Alice");
        b("cmd Alice island lock");
        CompletableFuture<Island> fromA = a.call(() -> api.updateSettings(id, alice.getUniqueId(), s -> s.withPvp(true)));
        Thread.sleep(300);
        redis.del(lease);
        await(fromA);
        untilB("seen Alice", "The island is locked.");
        var stored = engine().db.sync(c -> engine().repository.findById(c, id)).orElseThrow();
        assertTrue(stored.settings().pvp() && !stored.settings().open(), "both changes, one after the other");
        assertEquals(4, stored.version());

        await(a.call(() -> api.deleteIsland(id)));
        assertNull(sql("SELECT id FROM island_islands WHERE id = ?", id.toString()));
        // Deletion clears b's blocks asynchronously, so this polls until the origin block reads as
        // air.
        untilB("block 0 63 0", "AIR");
        until(() -> !consumer.events(IslandDeleteNetworkEvent.class).isEmpty(), "delete event on a");
    }

    @Test
    void invitesAndMembershipCrossServers() throws Exception {
        PaperPlayer alice = a.join("Alice");
        Island island = aliceOnB(alice);
        a.quit(a.join("Bob"));
        b("join Bob");
        // The UUID Bob has by name, used for the Redis invite key and for checking membership in
        // a's cache.
        UUID bob = PaperServer.offlineUuid("Bob");
        cmd(alice, "island invite Bob", "Invited Bob.");
        assertTrue(redis.exists("invite:" + bob));
        untilB("seen Bob", "Alice invited you to");
        until(() -> !consumer.events(IslandInviteNetworkEvent.class).isEmpty(), "invite event on a");
        untilB("events", "IslandInviteNetworkEvent");

        b("cmd Bob island accept");
        untilB("seen Bob", "You joined");
        until(() -> !consumer.events(IslandMemberJoinNetworkEvent.class).isEmpty(), "join event on a");
        untilB("events", "IslandMemberJoinNetworkEvent");
        // a's cached copy of the island has to reload after the join on b before it lists Bob as a
        // member.
        until(() -> engine().cache.get(island.id()).map(d -> d.members().containsKey(bob)).orElse(false), "a reloads its copy");
        untilB("where Bob", "in sky_world ");

        cmd(alice, "island kick Bob", "Bob was kicked.");
        untilB("seen Bob", "You were sent off the island.");
        // After the kick, Bob is expected in the world named "world", outside the island world.
        untilB("where Bob", "in world ");
    }
}
