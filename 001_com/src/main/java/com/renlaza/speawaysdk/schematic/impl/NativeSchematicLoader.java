/*
 * Lists, loads, pastes and clears schematics for a Bukkit world. listSchematics collects schematic
 * file names from a directory, and load parses one file through the parser registry and wraps the
 * result with its width, height and depth. paste places the parsed blocks at a location's block
 * coordinates. delete turns a bounding box into whole-block bounds and clears it. Both paste and
 * delete go through one shared TickedBlockPaster built with DEFAULT_BLOCKS_PER_TICK, and runSync
 * runs a task on the main server thread and reports the outcome through a future.
 */
package com.renlaza.speawaysdk.schematic.impl;

import com.renlaza.speawaysdk.arena.model.BoundingVolume;
import com.renlaza.speawaysdk.arena.model.SchematicData;
import com.renlaza.speawaysdk.arena.paste.TickedBlockPaster;
import com.renlaza.speawaysdk.arena.schematic.SchematicParserRegistry;
import com.renlaza.speawaysdk.schematic.Schematic;
import com.renlaza.speawaysdk.schematic.SchematicLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

import sdk.SDK;

public class NativeSchematicLoader implements SchematicLoader {

    /**
     * Passed to the shared paster as its blocks-per-tick setting.
     */
    private static final int DEFAULT_BLOCKS_PER_TICK = 2000;

    protected final Plugin plugin;
    private final SchematicParserRegistry parserRegistry;
    private final TickedBlockPaster tickedBlockPaster;

    public NativeSchematicLoader(Plugin plugin, int key) {
        this.plugin = plugin;
        this.parserRegistry = SchematicParserRegistry.createDefault();
        this.tickedBlockPaster = new TickedBlockPaster(plugin, DEFAULT_BLOCKS_PER_TICK);
    }

    @Override
    public List<String> listSchematics(Path path) {
        // A missing path or a plain file yields an empty list rather than an exception.
        if (!Files.isDirectory(path)) return List.of();
        try (Stream<Path> stream = Files.list(path)) {
            // Only regular files ending in .schem or .schematic are kept, sorted by case-sensitive
            // String order, so "Arena.schem" comes before "arena.schem".
            return stream.filter(file -> Files.isRegularFile(file))
                    .map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".schem") || name.endsWith(".schematic"))
                    .sorted(Comparator.naturalOrder())
                    .toList();
        } catch (IOException e) {
            // An unreadable directory is treated as having no schematics
            return List.of();
        }
    }

    @Override
    public Schematic load(Path path, int key) throws IOException {
        SchematicData data = this.parserRegistry.parse(path, 1518162358);
        return new Schematic(path, data, data.width(2088556439), data.height(1383728057), data.depth(815214840), 1335053268);
    }

    @Override
    public CompletableFuture paste(Schematic schematic, Location location, int key) {
        Object handle = schematic.handle(1717663898);
        // Only handles that pass this type check are cast to SchematicData; anything else gives a
        // failed future instead of a thrown exception.
        if (SDK.checkType(handle, "3607318748787580824", 0x49a19a0e ^ key)) {
            SchematicData data = (SchematicData) handle;
            World world = location.getWorld();
            // Without a world there is nowhere to paste, so the future fails before any blocks are
            // queued.
            if (world == null) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("Origin world is null"));
            }
            // Paste anchors at block coordinates, so a location at x=10.7 starts at block 10.
            return this.tickedBlockPaster.paste(data.blocks(1749614116), world, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }
        return CompletableFuture.failedFuture(new IllegalArgumentException("Unsupported native schematic handle: " + schematic.handle(1717663898)));
    }

    @Override
    public CompletableFuture<Void> delete(BoundingBox box, World world) {
        // Each bound is floored rather than cast, so -0.5 becomes -1 instead of 0, and 7.9 becomes
        // 7.
        BoundingVolume volume = new BoundingVolume((int)Math.floor(box.getMinX()), (int)Math.floor(box.getMinY()), (int)Math.floor(box.getMinZ()), (int)Math.floor(box.getMaxX()), (int)Math.floor(box.getMaxY()), (int)Math.floor(box.getMaxZ()), 1315242943);
        return this.tickedBlockPaster.delete(volume, world);
    }

    /**
     * The task runs later on the main thread; the future completes with null on success, or
     * exceptionally with whatever the task threw.
     */
    protected CompletableFuture runSync(final Runnable runnable, final int key) {
        final CompletableFuture result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                runnable.run();
                result.complete(null);
            } catch (Throwable x) {
                result.completeExceptionally(x);
            }
        });
        return result;
    }
}
