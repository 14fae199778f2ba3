/*
 * Exercises NativeSchematicLoader and FAWESchematicLoader with the consumer plug-in on a fresh
 * server per test, using small Sponge schematics written with Adventure NBT into the temp folder.
 * Listing, the WorldEdit clipboard read and block clearing are checked by their results. Load and
 * paste paths that reach sdk.SDK must throw an UnsupportedOperationException, which assertHidden
 * checks.
 */
package com.renlaza.speawaysdk.schematic;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.arena.model.BlockEntry;
import com.renlaza.speawaysdk.arena.model.SchematicData;
import com.renlaza.speawaysdk.schematic.impl.FAWESchematicLoader;
import com.renlaza.speawaysdk.schematic.impl.NativeSchematicLoader;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperServer;

/** The native and WorldEdit/FAWE schematic loaders as a consumer plug-in creates them, on the Paper stand-in. */
class SchematicLoaderTest {
    @TempDir Path dir;
    PaperServer server;
    Plugin plugin;
    World world;

    @BeforeEach
    void start() {
        server = PaperServer.start(dir);
        plugin = server.loadPlugin("arena/consumer.yml");
        server.enablePlugins();
        world = Bukkit.getWorld("world");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** A Sponge .schem (gzip NBT): 3 x 2 x 4, one stone palette entry. */
    Path schem(String name) throws IOException {
        Path file = dir.resolve("schematics").resolve(name);
        Files.createDirectories(file.getParent());
        // Width 3, height 2 and length 4 give 3*2*4 = 24 blocks, so each of the 24 zero bytes of
        // BlockData points at palette index 0, stone.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().putShort("Width", (short) 3).putShort("Height", (short) 2).putShort("Length", (short) 4)
                .put("Palette", CompoundBinaryTag.builder().putInt("minecraft:stone", 0).build()).putByteArray("BlockData", new byte[24]).build(),
                file, BinaryTagIO.Compression.GZIP);
        return file;
    }

    /**
     * Passes only for an UnsupportedOperationException whose message starts with sdk.SDK; any
     * other exception fails the test.
     */
    static void assertHidden(Throwable t) {
        assertInstanceOf(UnsupportedOperationException.class, t);
        assertTrue(t.getMessage().startsWith("sdk.SDK"), t.getMessage());
    }

    Schematic nativeSchematic() {
        // A one-block schematic built in memory for paste calls; no file exists at its path.
        SchematicData data = new SchematicData(1, 1, 1, List.of(new BlockEntry(0, 0, 0, Bukkit.createBlockData("minecraft:stone"))));
        return new Schematic(dir.resolve("x.schem"), data, 1, 1, 1);
    }

    @Test
    void nativeLoaderListsLoadsPastesAndDeletes() throws Exception {
        NativeSchematicLoader loader = new NativeSchematicLoader(plugin, 0);
        // The schematics folder does not exist yet at this point, and listing it gives an empty
        // list rather than an exception.
        assertEquals(List.of(), loader.listSchematics(dir.resolve("schematics")));
        schem("b.schem");
        schem("a.schematic");
        schem("B.schem");
        Files.writeString(dir.resolve("schematics/notes.txt"), "x");
        // Only .schem and .schematic files are listed and notes.txt is left out. The order is
        // plain string order, so upper-case B.schem comes before a.schematic.
        assertEquals(List.of("B.schem", "a.schematic", "b.schem"), loader.listSchematics(dir.resolve("schematics")));
        // load and paste stop at sdk.SDK
        assertHidden(assertThrows(RuntimeException.class, () -> loader.load(dir.resolve("schematics/b.schem"), 0)));
        assertHidden(assertThrows(RuntimeException.class, () -> loader.paste(nativeSchematic(), new Location(world, 10.7, 100, -0.5), 0)));
        // delete floors the box bounds and clears it
        server.run(() -> {
            world.getBlockAt(-1, 100, 7).setType(Material.STONE);
            world.getBlockAt(0, 101, 7).setType(Material.STONE);
            world.getBlockAt(1, 100, 7).setType(Material.STONE);
        });
        // x from -0.5 to 0.9 floors to -1..0, y 100..101.9 to 100..101, and z 7.2..7.9 to 7. So
        // (-1,100,7) and (0,101,7) are cleared while (1,100,7) stays stone.
        CompletableFuture<Void> delete = loader.delete(new BoundingBox(-0.5, 100, 7.2, 0.9, 101.9, 7.9), world);
        // The delete completes as the server ticks, so the test advances one tick at a time, up to
        // 50, until the future is done.
        for (int i = 0; i < 50 && !delete.isDone(); i++) server.tick(1);
        delete.join();
        assertEquals(List.of(Material.AIR, Material.AIR, Material.STONE), server.call(() -> List.of(world.getBlockAt(-1, 100, 7).getType(),
                world.getBlockAt(0, 101, 7).getType(), world.getBlockAt(1, 100, 7).getType())));
    }

    @Test
    void faweLoaderReadsThroughWorldEditAndStopsAtTheHiddenChecks() throws Exception {
        // The constructor throws when given 0; the working loader below is built with a different
        // int.
        assertThrows(RuntimeException.class, () -> new FAWESchematicLoader(plugin, 0));
        FAWESchematicLoader loader = new FAWESchematicLoader(plugin, 115614054);
        assertTrue(FAWESchematicLoader.isFaweAvailable());
        // a built-in WorldEdit format (an enum constant with a body) reads the clipboard
        Path file = schem("arena.schem");
        Schematic loaded = loader.load(file, 935880194);
        // The clipboard's size comes back as width 3, height 2 and depth 4, the Width, Height and
        // Length written by schem().
        assertEquals(List.of(file, 3, 2, 4), List.of(loaded.path(), loaded.width(), loaded.height(), loaded.depth()));
        assertInstanceOf(Clipboard.class, loaded.handle());
        // arena.schematic is only created in the next step, so arena.schem is the one file listed
        // here.
        assertEquals(List.of("arena.schem"), loader.listSchematics(dir.resolve("schematics")));
        // WorldEdit knows no format: native load, which stops at sdk.SDK
        assertHidden(assertThrows(RuntimeException.class, () -> loader.load(schem("arena.schematic"), 935880194)));
        // a WorldEdit read failure reaches the hidden failure check
        Path broken = Files.write(dir.resolve("broken.schem"), new byte[] {1, 2, 3});
        assertHidden(assertThrows(RuntimeException.class, () -> loader.load(broken, 935880194)));
        // paste: the clipboard's class check is hidden; a null handle goes to the native paste
        Location origin = new Location(world, 0, 100, 0);
        assertHidden(assertThrows(RuntimeException.class, () -> loader.paste(loaded, origin, 1377712105)));
        // Same file and size as loaded, but with null data.
        Schematic empty = new Schematic(file, null, 3, 2, 4);
        assertHidden(assertThrows(RuntimeException.class, () -> loader.paste(empty, origin, 1377712105)));
    }
}
