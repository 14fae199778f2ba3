/*
 * Tests the arena engine module as a consumer plug-in builds it with the default config in
 * onEnable. It covers the config defaults, lazy creation of folders and worlds, templates stored
 * as YAML, creating and freezing the staging and instance worlds, and provisioning into the lowest
 * free slot. It also covers schematic parse failures, pasting spread over ticks, box deletion and
 * per-admin setup snapshots. Work queued for the main thread only runs when the server ticks, so
 * await drives ticks until a future completes. failure unwraps the exception a future failed with.
 */
package com.renlaza.speawaysdk.arena;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.arena.config.ArenaConfig;
import com.renlaza.speawaysdk.arena.model.*;
import com.renlaza.speawaysdk.arena.paste.TickedBlockPaster;
import com.renlaza.speawaysdk.arena.provisioner.impl.SchematicArenaProvisioner;
import com.renlaza.speawaysdk.arena.repository.ArenaTemplateRepository;
import com.renlaza.speawaysdk.arena.schematic.RawSchematicData;
import com.renlaza.speawaysdk.arena.schematic.SchematicParser;
import com.renlaza.speawaysdk.arena.schematic.SchematicParserRegistry;
import com.renlaza.speawaysdk.arena.session.ArenaSetupSnapshot;
import com.renlaza.speawaysdk.arena.session.ArenaSetupState;
import com.renlaza.speawaysdk.arena.session.impl.YamlSetupSessionStore;
import com.renlaza.speawaysdk.arena.slot.InstanceSlotPool;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperServer;

/** The arena engine as a consumer plug-in builds it in onEnable, on the Paper stand-in. */
class ArenaEngineTest {
    /** The consumer: creates the module with the default config on enable. */
    public static final class Consumer extends JavaPlugin {
        ArenaEngineModule arena;
        /**
         * The module is created during enable and left in this field, which start reads once
         * enablePlugins has returned.
         */
        @Override public void onEnable() { arena = new ArenaEngineModule(this, new ArenaConfig()); }
    }

    @TempDir Path dir;
    PaperServer server;
    Consumer plugin;
    ArenaEngineModule arena;

    @BeforeEach
    void start() {
        server = PaperServer.start(dir);
        // The descriptor arena/consumer.yml is loaded and its plug-in cast to Consumer, so that
        // descriptor's main class must be this nested class.
        plugin = (Consumer) server.loadPlugin("arena/consumer.yml");
        server.enablePlugins();
        arena = plugin.arena;
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Ticks the stand-in until the future is done (raw parsing runs on the common pool). */
    <T> CompletableFuture<T> await(CompletableFuture<T> f) throws InterruptedException {
        // At most 500 rounds of one tick plus a 2 ms sleep, so a future that never completes fails
        // the assertion below instead of hanging the test.
        for (int i = 0; i < 500 && !f.isDone(); i++) {
            server.tick(1);
            Thread.sleep(2);
        }
        assertTrue(f.isDone(), "future not done");
        return f;
    }

    Throwable failure(CompletableFuture<?> f) throws InterruptedException {
        // join wraps a failure in CompletionException; getCause returns the original exception,
        // whose type the tests check.
        return assertThrows(CompletionException.class, await(f)::join).getCause();
    }

    Material at(World w, int x, int y, int z) {
        // Block reads go through server.call so they happen on the server thread, as they would in
        // a plug-in.
        return server.call(() -> w.getBlockAt(x, y, z).getType());
    }

    /** A Sponge .schem (gzip NBT) with the given sizes, palette and varint BlockData. */
    static Path schem(Path file, int w, int h, int l, CompoundBinaryTag palette, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        // Width, Height and Length are written as shorts, Palette maps each block state to an
        // index, and BlockData holds the indices as varints. Indices below 128 take one byte each,
        // so {0, 1} reads as stone then glass.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().putShort("Width", (short) w).putShort("Height", (short) h)
                .putShort("Length", (short) l).put("Palette", palette).putByteArray("BlockData", data).build(), file, BinaryTagIO.Compression.GZIP);
        return file;
    }

    static Path duelSchem(Path file) throws IOException {
        // A 2 by 1 by 1 schematic: stone at index 0, then glass at index 1 along X.
        return schem(file, 2, 1, 1, CompoundBinaryTag.builder().putInt("minecraft:stone", 0).putInt("minecraft:glass", 1).build(), new byte[] {0, 1});
    }

    /**
     * Two blocks along X, one high and one long, with two spawn points facing each other (yaw 90
     * and -90). The bounds run from (0,0,0) to (1,0,0), covering both blocks.
     */
    static final ArenaTemplate DUEL = new ArenaTemplate("duel", "Duel", "duel.schem", 2, 1, 1,
            List.of(new SpawnPoint(0.5, 1, 0.5, 90f, 0f), new SpawnPoint(1.5, 1, 0.5, -90f, 10f)), 0, new BoundingVolume(0, 0, 0, 1, 0, 0));

    /** A parser standing in for the hidden-string parsers: stone then glass along X. */
    static final class TestParser implements SchematicParser {
        @Override public boolean supports(Path file, int key) { return true; }
        /**
         * Returns the same raw data whatever file is given, so the provisioner test needs no
         * schematic on disk.
         */
        @Override public RawSchematicData parseRaw(Path file, int key) {
            return new RawSchematicData(2, 1, 1, List.of("minecraft:stone", "minecraft:glass"), new int[] {0, 1});
        }
        @Override public SchematicData resolveBlockData(RawSchematicData raw, int key) {
            // Throws when called off the main thread, so a provisioner that resolves block data on
            // another thread fails the test.
            if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("off the main thread");
            return new SchematicData(2, 1, 1, List.of(new BlockEntry(0, 0, 0, Bukkit.createBlockData(raw.paletteStates(0).get(0))),
                    new BlockEntry(1, 0, 0, Bukkit.createBlockData(raw.paletteStates(0).get(1)))));
        }
        @Override public SchematicData parse(Path file, int key) { return resolveBlockData(parseRaw(file, key), key); }
    }

    @Test
    void moduleIsBuiltFromTheConfigWithoutTouchingDiskOrWorlds() {
        // Default ArenaConfig: the two world names, 100 buffer blocks, 2000 blocks per tick, 64
        // slots, slot width 300, origin Y 64 and origin Z 0.
        assertEquals(List.of("arena_staging", "arena_instances", 100, 2000, 64, 300, 64, 0), List.of(arena.getConfig().getStagingWorld(),
                arena.getConfig().getInstanceWorld(), arena.getConfig().getBufferBlocks(), arena.getConfig().getBlocksPerTick(),
                arena.getConfig().getMaxSlots(), arena.getConfig().getMaxSlotWidth(), arena.getConfig().getInstanceOriginY(), arena.getConfig().getInstanceOriginZ()));
        // Slot 2 starts at X 800, which matches slot width plus buffer for each slot: 2 × (300 +
        // 100).
        assertEquals(800, arena.getSlotPool().instanceOffsetX(2));
        // Building the module creates neither the templates folder nor either world; these appear
        // only when first used.
        assertFalse(Files.exists(plugin.getDataFolder().toPath().resolve("arena-templates")));
        assertNull(Bukkit.getWorld("arena_staging"));
        assertNull(Bukkit.getWorld("arena_instances"));
    }

    @Test
    void templatesRoundTripThroughOneYamlFileEach() throws Exception {
        ArenaTemplateRepository repo = arena.getTemplateRepository();
        Path folder = plugin.getDataFolder().toPath().resolve("arena-templates");
        // An unknown id completes with an empty Optional rather than failing.
        assertEquals(Optional.empty(), repo.findById("duel").join());
        repo.save(DUEL).join();
        assertTrue(Files.exists(folder.resolve("duel.yml")));
        assertEquals(Optional.of(DUEL), repo.findById("duel").join());
        assertTrue(repo.existsById("duel").join());
        assertEquals(List.of(DUEL), repo.findAll().join());
        repo.deleteById("duel").join();
        // Deleting an id that is already gone completes normally.
        repo.deleteById("duel").join();
        assertFalse(repo.existsById("duel").join());
        // a required key or the bounds missing fails the lookup
        Files.writeString(folder.resolve("a.yml"), "id: a\nschematic-file: a.schem\nbounds:\n  min-x: 0\n");
        Files.writeString(folder.resolve("b.yml"), "id: b\nname: B\nschematic-file: b.schem\n");
        assertInstanceOf(IllegalStateException.class, failure(repo.findById("a")));
        assertInstanceOf(IllegalStateException.class, failure(repo.findById("b")));
        assertInstanceOf(IllegalStateException.class, failure(repo.findAll()));
    }

    @Test
    void worldsAreLoadedOrCreatedAndFrozenOnTheMainThread() throws Exception {
        CompletableFuture<World> staging = arena.getWorldManager().ensureStagingWorld();
        // Called from the test thread, the world is created on a later tick, so the future is
        // still pending until await ticks the server.
        assertFalse(staging.isDone(), "off the main thread it waits for a tick");
        World world = await(staging).join();
        assertEquals("arena_staging", world.getName());
        assertSame(world, Bukkit.getWorld("arena_staging"));
        // The staging world must have autosave off and the daylight, weather, mob spawning and
        // fire tick rules set to false.
        assertFalse(world.isAutoSave());
        for (GameRule<Boolean> rule : List.of(GameRule.DO_DAYLIGHT_CYCLE, GameRule.DO_WEATHER_CYCLE, GameRule.DO_MOB_SPAWNING, GameRule.DO_FIRE_TICK)) {
            assertEquals(false, world.getGameRuleValue(rule), rule.getName());
        }
        // Called on the server thread through server.call, ensureInstanceWorld returns a future
        // that is already complete.
        World instances = server.call(() -> {
            CompletableFuture<World> f = arena.getWorldManager().ensureInstanceWorld();
            assertTrue(f.isDone(), "on the main thread it completes at once");
            return f.join();
        });
        assertEquals("arena_instances", instances.getName());
    }

    // Through the module: stops at sdk.SDK when parsing, after the world and the slot
    @Test
    void provisionStopsAtTheHiddenSchematicCheckAndFreesTheSlot() throws Exception {
        duelSchem(plugin.getDataFolder().toPath().resolve("schematics/duel.schem"));
        // With the module's own parsers, provisioning fails with an UnsupportedOperationException
        // whose message begins "sdk.SDK". By then the instance world exists and the slot taken for
        // the attempt, slot 0, has been freed again.
        Throwable cause = failure(arena.getProvisioner().provision(DUEL));
        assertInstanceOf(UnsupportedOperationException.class, cause);
        assertTrue(cause.getMessage().startsWith("sdk.SDK"), cause.getMessage());
        assertNotNull(Bukkit.getWorld("arena_instances"));
        assertTrue(arena.getSlotPool().isAvailable(0));
        // too wide for a slot: refused before a slot is taken
        ArenaTemplate wide = new ArenaTemplate("w", "W", "duel.schem", 301, 1, 1, List.of(), 0, DUEL.bounds());
        assertInstanceOf(IllegalArgumentException.class, failure(arena.getProvisioner().provision(wide)));
        assertTrue(arena.getSlotPool().isAvailable(0));
    }

    // With a parser the test provides
    @Test
    void provisionPastesIntoTheLowestFreeSlotAndDeprovisionClearsAndFreesIt() throws Exception {
        // Two slots whose X origins lie 15 apart, the 10 and the 5 added, so slot 1 starts at X
        // 15.
        InstanceSlotPool pool = new InstanceSlotPool(2, 10, 5);
        // Uses the test parser and a paster placing one block a tick, with origin Y 64 and Z 7.
        // These give the origins checked below: slot 0 at (0,64,7) and slot 1 at (15,64,7).
        SchematicArenaProvisioner provisioner = new SchematicArenaProvisioner(plugin, dir, pool, arena.getWorldManager(),
                new SchematicParserRegistry(List.of(new TestParser()), 0), new TickedBlockPaster(plugin, 1), 64, 7);
        ArenaInstance first = await(provisioner.provision(DUEL)).join();
        ArenaInstance second = await(provisioner.provision(DUEL)).join();
        assertEquals(List.of(ArenaState.ACTIVE, 0, 0, 64, 7), List.of(first.state(), first.slotIndex(), first.originX(), first.originY(), first.originZ()));
        assertEquals(List.of(1, 15), List.of(second.slotIndex(), second.originX()));
        assertSame(DUEL, second.template());
        World world = Bukkit.getWorld("arena_instances");
        assertEquals(List.of(Material.STONE, Material.GLASS, Material.STONE, Material.GLASS),
                List.of(at(world, 0, 64, 7), at(world, 1, 64, 7), at(world, 15, 64, 7), at(world, 16, 64, 7)));
        // A third provision fails with IllegalStateException because both slots are taken.
        assertInstanceOf(IllegalStateException.class, failure(provisioner.provision(DUEL)));

        await(provisioner.deprovision(first)).join();
        // Deprovision turns slot 0's two blocks to air and frees the slot; the stone of slot 1 at
        // X 15 stays.
        assertEquals(List.of(Material.AIR, Material.AIR, Material.STONE), List.of(at(world, 0, 64, 7), at(world, 1, 64, 7), at(world, 15, 64, 7)));
        assertTrue(pool.isAvailable(0));
        assertFalse(pool.isAvailable(1));
        // The next provision takes slot 0 again, the lowest free slot, even though slot 1 is
        // higher.
        assertEquals(0, await(provisioner.provision(DUEL)).join().slotIndex());
    }

    @Test
    void parsingStopsAtTheHiddenRootCheckAfterTheNbtRead() throws Exception {
        SchematicParserRegistry registry = arena.getParserRegistry();
        Path schem = duelSchem(dir.resolve("a.schem"));
        Path schematic = duelSchem(dir.resolve("a.schematic"));
        // Both .schem and .schematic files are read as NBT and then stop with
        // UnsupportedOperationException. createDefault builds a registry separate from the
        // module's.
        assertThrows(UnsupportedOperationException.class, () -> registry.parse(schem, 0));
        assertThrows(UnsupportedOperationException.class, () -> SchematicParserRegistry.createDefault().parse(schematic, 0));
        // other extension, unreadable file: IOException before the check
        assertThrows(IOException.class, () -> registry.parse(Files.writeString(dir.resolve("a.nbt"), "x"), 0));
        assertThrows(IOException.class, () -> registry.parse(Files.writeString(dir.resolve("bad.schem"), "not nbt"), 0));
        // parseAsync reports the same two kinds of failure through its future instead of throwing.
        assertInstanceOf(IOException.class, failure(registry.parseAsync(dir.resolve("a.txt"), plugin, 0)));
        assertInstanceOf(UnsupportedOperationException.class, failure(registry.parseAsync(schem, plugin, 0)));
    }

    @Test
    void pasteSpreadsBlocksOverTicksAndDeleteClearsTheInclusiveBox() throws Exception {
        World world = Bukkit.getWorld("world");
        TickedBlockPaster paster = new TickedBlockPaster(plugin, 0); // below 1: one block a tick
        List<BlockEntry> blocks = List.of(new BlockEntry(0, 0, 0, Bukkit.createBlockData("minecraft:stone")),
                new BlockEntry(0, 1, 0, Bukkit.createBlockData("minecraft:glass")), new BlockEntry(-20, 0, 33, Bukkit.createBlockData("minecraft:stone")));
        // Each block lands at the origin plus its offset, so the third block goes to (80,100,133).
        CompletableFuture<Void> paste = paster.paste(blocks, world, 100, 100, 100);
        long placed = 0;
        for (int i = 0; i < 50 && !paste.isDone(); i++) {
            server.tick(1);
            long now = server.call(() -> blocks.stream().filter(b -> world.getBlockAt(100 + b.relX(), 100 + b.relY(), 100 + b.relZ()).getType() != Material.AIR).count());
            // Between two ticks at most one more block may turn non-air, which checks the
            // one-block-a-tick rate.
            assertTrue(now - placed <= 1, "at most one block a tick");
            placed = now;
        }
        await(paste).join();
        assertEquals(List.of(Material.STONE, Material.GLASS, Material.STONE), List.of(at(world, 100, 100, 100), at(world, 100, 101, 100), at(world, 80, 100, 133)));

        // The box from (80,100,100) to (100,100,133) includes both corners, so the stones at
        // (100,100,100) and (80,100,133) become air. The glass at y 101 lies above the box and
        // stays.
        await(arena.getTickedBlockPaster().delete(new BoundingVolume(80, 100, 100, 100, 100, 133), world)).join();
        assertEquals(List.of(Material.AIR, Material.GLASS, Material.AIR), List.of(at(world, 100, 100, 100), at(world, 100, 101, 100), at(world, 80, 100, 133)));

        // a block error fails the paste; blocks placed before it stay
        List<BlockEntry> broken = List.of(new BlockEntry(0, 0, 0, Bukkit.createBlockData("minecraft:stone")), new BlockEntry(1, 0, 0, null));
        // A null block data fails the paste; the stone placed before it stays at (0,120,0), so a
        // failed paste is not rolled back.
        assertNotNull(failure(paster.paste(broken, world, 0, 120, 0)));
        assertEquals(Material.STONE, at(world, 0, 120, 0));
    }

    @Test
    void setupSnapshotsRoundTripPerAdmin() throws Exception {
        Path folder = plugin.getDataFolder().toPath().resolve(arena.getConfig().getSetupSessionsDirectory());
        // The store uses the config's setup sessions directory under the plug-in's data folder.
        YamlSetupSessionStore store = new YamlSetupSessionStore(folder);
        UUID admin = UUID.randomUUID();
        assertEquals(Optional.empty(), store.load(admin).join());
        // A full snapshot: staging slot 3, schematic and template name, bounds and the duel spawn
        // points. Loading it back must give an equal record.
        ArenaSetupSnapshot full = new ArenaSetupSnapshot(admin, 3, ArenaSetupState.IDLE, "duel.schem", "Duel",
                new BoundingVolume(-1, 2, -3, 4, 5, 6), DUEL.spawnPoints(), Instant.parse("2026-01-02T03:04:05Z"));
        store.save(full).join();
        assertEquals(Optional.of(full), store.load(admin).join());
        // A bare snapshot with slot -1, null names and bounds and no spawns must also load back
        // equal, so the nulls survive the round trip.
        ArenaSetupSnapshot bare = new ArenaSetupSnapshot(admin, -1, ArenaSetupState.IDLE, null, null, null, List.of(), Instant.parse("2026-01-02T03:04:05Z"));
        store.save(bare).join();
        assertEquals(Optional.of(bare), store.load(admin).join());
        store.delete(admin).join();
        // Deleting a snapshot that is already gone completes normally.
        store.delete(admin).join();
        assertEquals(Optional.empty(), store.load(admin).join());
        // absent keys: no slot -1, IDLE, now
        UUID other = UUID.randomUUID();
        // A file with only template-name loads with staging slot -1, state IDLE and a
        // lastUpdatedAt no earlier than the moment before loading.
        Files.writeString(folder.resolve(other + ".yml"), "template-name: T\n");
        Instant before = Instant.now();
        ArenaSetupSnapshot loaded = store.load(other).join().orElseThrow();
        assertEquals(List.of(-1, ArenaSetupState.IDLE, "T"), List.of(loaded.stagingSlot(), loaded.state(), loaded.templateName()));
        assertFalse(loaded.lastUpdatedAt().isBefore(before));
    }
}
