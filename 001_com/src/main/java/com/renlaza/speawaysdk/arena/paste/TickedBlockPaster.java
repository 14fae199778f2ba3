/*
 * Places or clears blocks in a world in per-tick batches, after first loading every chunk those
 * blocks touch. Both public operations take the same path: collect the chunk keys, request each
 * chunk with getChunkAtAsync, wait on allOf, then start a BukkitRunnable that repeats every tick,
 * handles up to blocksPerTick blocks and completes the returned future when finished. A chunk key
 * packs chunk X into the high 32 bits and chunk Z into the low 32 bits, so a HashSet removes
 * duplicate chunks. Each runnable keeps its own cursor; jobs share only the plugin and the
 * per-tick budget.
 */
package com.renlaza.speawaysdk.arena.paste;

import com.renlaza.speawaysdk.arena.model.BlockEntry;
import com.renlaza.speawaysdk.arena.model.BoundingVolume;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

/**
 * Copies a list of {@link BlockEntry} into the world incrementally: each
 * server tick it places at most {@code blocksPerTick} blocks, spreading the
 * work over several ticks.
 *
 * <ul>
 *   <li>{@link #paste} copies the blocks (incrementally, by tick).</li>
 *   <li>{@link #delete} removes a cuboid of blocks (incrementally, by
 *       tick).</li>
 * </ul>
 *
 * <p>Chunks are preloaded up front: all relevant chunks are loaded (and
 * generated if needed) via {@code World#getChunkAtAsync} before any block
 * is touched.
 */
public final class TickedBlockPaster {

    private final Plugin plugin;
    /**
     * Per-tick budget that both the paste and delete runnables read on every run.
     */
    final int blocksPerTick;

    /**
     * @param blocksPerTick maximum blocks placed (or removed) each server
     *                      tick by a single paste or delete; at least 1.
     */
    public TickedBlockPaster(@NotNull Plugin plugin, int blocksPerTick) {
        this.plugin = plugin;
        // Clamping means a zero or negative argument (for example -5) becomes 1, so every tick
        // makes progress and a job always ends.
        this.blocksPerTick = Math.max(1, blocksPerTick);
    }

    /**
     * Loads (and waits for) every chunk the given blocks touch,
     * asynchronously.
     *
     * <p>Returns immediately (an already-completed future) when
     * {@code blocks} is empty.
     *
     * @return a future completing once all chunks are loaded.
     */
    @NotNull
    public CompletableFuture<Void> preloadChunks(@NotNull World world,
                                                 @NotNull List<BlockEntry> blocks,
                                                 int originX, int originY, int originZ) {
        if (blocks.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // Many blocks in the same chunk collapse to one key, so each chunk is requested once.
        Set<Long> chunkKeys = new HashSet<>();
        for (BlockEntry entry : blocks) {
            int worldX = originX + entry.relX();
            int worldZ = originZ + entry.relZ();
            // The shift by 4 floors toward negative infinity, so world X -17 maps to chunk -2,
            // where division by 16 would give -1.
            chunkKeys.add(toChunkKey(worldX >> 4, worldZ >> 4));
        }

        // The true argument asks for missing chunks to be generated.
        CompletableFuture<?>[] futures = chunkKeys.stream()
                .map(key -> world.getChunkAtAsync(chunkXFromKey(key), chunkZFromKey(key), true))
                .toArray(CompletableFuture[]::new);

        // Completes only when every chunk future completes, and completes exceptionally if any of
        // them fails.
        return CompletableFuture.allOf(futures);
    }

    private static long toChunkKey(int chunkX, int chunkZ) {
        // Masking Z stops sign extension: chunk (1, -1) packs to 0x00000001FFFFFFFF, while an
        // unmasked -1 would fill the high bits and erase X.
        return (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static int chunkXFromKey(long key) {
        // The arithmetic shift restores X with its sign.
        return (int) (key >> 32);
    }

    private static int chunkZFromKey(long key) {
        // The narrowing cast keeps the low 32 bits, which gives back Z, including negative values.
        return (int) key;
    }

    /**
     * Starts an incremental paste of {@code blocks} at the given origin and
     * returns immediately. The chunks involved are preloaded first. The
     * returned future completes on the main server thread once every
     * block has been placed (or completes exceptionally on any error
     * thrown while placing).
     */
    @NotNull
    public CompletableFuture<Void> paste(@NotNull List<BlockEntry> blocks, @NotNull World world,
                                         int originX, int originY, int originZ) {
        // List.copyOf takes a snapshot, so later changes to the caller's list do not affect a
        // running job.
        PasteJob job = new PasteJob(world, originX, originY, originZ, List.copyOf(blocks), blocksPerTick);
        // The paste is scheduled only after every chunk has loaded. A preload failure passes
        // through thenCompose, and no block is placed.
        return preloadChunks(world, job.blocks(), originX, originY, originZ).thenCompose(v -> runPaste(job));
    }

    private CompletableFuture<Void> runPaste(@NotNull PasteJob job) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        new BukkitRunnable() {
            // Cursor into the block list that persists across ticks.
            private int index = 0;

            @Override
            public void run() {
                try {
                    int budget = job.blocksPerTick();
                    // With 250 blocks and a budget of 100, the ticks place 100, 100 and then 50
                    // blocks.
                    for (int i = 0; i < budget && index < job.blocks().size(); i++) {
                        BlockEntry entry = job.blocks().get(index++);
                        job.world().getBlockAt(
                                job.originX() + entry.relX(),
                                job.originY() + entry.relY(),
                                job.originZ() + entry.relZ())
                            .setBlockData(entry.blockData(), false);
                    }
                    // An empty list completes on the first run without placing anything.
                    if (index >= job.blocks().size()) {
                        future.complete(null);
                        cancel();
                    }
                } catch (Throwable e) {
                    // Blocks placed before the error stay in the world, and the task stops
                    // repeating.
                    future.completeExceptionally(e);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        return future;
    }

    /**
     * Starts an incremental deletion of {@code volume} (every block inside
     * the axis-aligned cuboid is set back to {@link Material#AIR},
     * without physics), returning immediately. Iterates X then Y then Z
     * and removes at most {@code blocksPerTick} blocks per server tick,
     * like {@link #paste}.
     *
     * <p>The returned future completes on the main server thread once
     * every block in {@code volume} has been turned to air (or completes
     * exceptionally on any error).
     */
    @NotNull
    public CompletableFuture<Void> delete(@NotNull BoundingVolume volume, @NotNull World world) {
        return preloadChunks(world, volume).thenCompose(v -> runDelete(volume, world));
    }

    private CompletableFuture<Void> runDelete(@NotNull BoundingVolume volume, @NotNull World world) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        new BukkitRunnable() {
            // The cursor starts at the minimum corner. Z advances fastest, then Y, then X.
            private int x = volume.minX();
            private int y = volume.minY();
            private int z = volume.minZ();

            @Override
            public void run() {
                try {
                    int budget = TickedBlockPaster.this.blocksPerTick;
                    for (int i = 0; i < budget; i++) {
                        // Completion is checked before each block. A 2x1x2 volume with a budget of
                        // 4 clears all four blocks in the first tick but only completes at the
                        // start of the second tick.
                        if (x > volume.maxX()) {
                            future.complete(null);
                            cancel();
                            return;
                        }
                        world.getBlockAt(x, y, z).setType(Material.AIR, false);

                        // Odometer step: when Z passes maxZ it wraps and Y advances, and when Y
                        // passes maxY it wraps and X advances, eventually past maxX.
                        z++;
                        if (z > volume.maxZ()) {
                            z = volume.minZ();
                            y++;
                            if (y > volume.maxY()) {
                                y = volume.minY();
                                x++;
                            }
                        }
                    }
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        return future;
    }

    /**
     * Loads (asynchronously) every chunk intersecting {@code volume}
     * before {@link #runDelete} touches any block.
     */
    private CompletableFuture<Void> preloadChunks(@NotNull World world, @NotNull BoundingVolume volume) {
        Set<Long> chunkKeys = new HashSet<>();
        // Shifting floors the inclusive block bounds to chunk coordinates, which also handles
        // negative coordinates.
        int minChunkX = volume.minX() >> 4;
        int maxChunkX = volume.maxX() >> 4;
        int minChunkZ = volume.minZ() >> 4;
        int maxChunkZ = volume.maxZ() >> 4;
        // Requests every chunk in the inclusive rectangle between the corner chunks.
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunkKeys.add(toChunkKey(chunkX, chunkZ));
            }
        }

        CompletableFuture<?>[] futures = chunkKeys.stream()
                .map(key -> world.getChunkAtAsync(chunkXFromKey(key), chunkZFromKey(key), true))
                .toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(futures);
    }

}
