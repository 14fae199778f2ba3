/*
 * Places or clears blocks in a Bukkit world a batch at a time across server ticks. Each public
 * operation first asks for every chunk the edit touches to be loaded asynchronously, and only
 * after all of them finish does it start a repeating task that handles at most blocksPerTick
 * blocks per run. The returned future completes when the work is done, or fails as soon as any
 * block update throws. Chunks are deduplicated as packed long keys before loading.
 */
package com.renlaza.speawaysdk.arena.paste;

import com.renlaza.speawaysdk.arena.model.BlockEntry;
import com.renlaza.speawaysdk.arena.model.BoundingVolume;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public final class TickedBlockPaster {

    private final Plugin plugin;
    final int     blocksPerTick;

    public TickedBlockPaster(@NotNull Plugin plugin, int blocksPerTick) {
        this.plugin        = plugin;
        // Clamped to at least 1 so every run makes progress; with zero the paste and delete loops
        // would never advance and their futures would never complete.
        this.blocksPerTick = Math.max(1, blocksPerTick);
    }

    /*  preload chunks  */

    @NotNull
    public CompletableFuture<Void> preloadChunks(
            @NotNull World world,
            @NotNull List<BlockEntry> blocks,
            int originX, int originY, int originZ) {

        if (blocks.isEmpty()) return CompletableFuture.completedFuture(null);

        Set<Long> needed = new HashSet<>();
        for (BlockEntry e : blocks) {
            // The arithmetic shift floors toward negative infinity, so world X = -1 maps to chunk
            // -1 and 17 maps to chunk 1. Y is ignored because chunks span the full height.
            int cx = (originX + e.relX()) >> 4;
            int cz = (originZ + e.relZ()) >> 4;
            needed.add(toChunkKey(cx, cz));
        }

        // The third argument asks for the chunk to be generated if it does not exist yet.
        Stream<CompletableFuture<Chunk>> loads = needed.stream()
                .map(key -> world.getChunkAtAsync(
                        chunkXFromKey(key), chunkZFromKey(key), true));

        return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new));
    }

    /*  paste job  */

    @NotNull
    public CompletableFuture<Void> paste(
            @NotNull List<BlockEntry> blocks,
            @NotNull World world,
            int originX, int originY, int originZ) {

        // The list is copied so that later changes to the caller's list cannot affect a paste that
        // spans many ticks.
        PasteJob job = new PasteJob(world, originX, originY, originZ,
                List.copyOf(blocks), blocksPerTick);

        // The paste task is scheduled only after every chunk future has completed, and a failed
        // load skips the paste.
        return preloadChunks(world, job.blocks(), originX, originY, originZ)
                .thenCompose(v -> runPaste(job));
    }

    /*  delete job  */

    @NotNull
    public CompletableFuture<Void> delete(
            @NotNull BoundingVolume volume,
            @NotNull World world) {

        return preloadChunks(world, volume)
                .thenCompose(v -> runDelete(volume, world));
    }

    /*  Internals  */

    private CompletableFuture<Void> runPaste(PasteJob job) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        // The task first runs with no delay and then repeats every tick until it cancels itself.
        new BukkitRunnable() {
            // The resume position, kept between runs. An empty list completes on the first run.
            private int index = 0;

            @Override
            public void run() {
                try {
                    int placed = 0;

                    while (placed < job.blocksPerTick() && index < job.blocks().size()) {
                        BlockEntry e = job.blocks().get(index++);
                        Block      b = job.world().getBlockAt(
                                job.originX() + e.relX(),
                                job.originY() + e.relY(),
                                job.originZ() + e.relZ());
                        // Passing false applies no physics updates.
                        b.setBlockData(e.blockData(), false);
                        placed++;
                    }

                    if (index >= job.blocks().size()) {
                        future.complete(null);
                        cancel();
                    }
                } catch (Throwable t) {
                    // Cancelling here stops the timer from retrying the same failing entry on
                    // every tick.
                    future.completeExceptionally(t);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        return future;
    }

    private CompletableFuture<Void> runDelete(BoundingVolume volume, World world) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        new BukkitRunnable() {
            // The cursor starts at the minimum corner; all bounds are inclusive.
            private int x = volume.minX(), y = volume.minY(), z = volume.minZ();

            @Override
            public void run() {
                try {
                    int cleared = 0;
                    while (cleared < blocksPerTick) {
                        // This is checked before each clear, so a batch that ends exactly on the
                        // last block completes on the next run.
                        if (x > volume.maxX()) {
                            future.complete(null);
                            cancel();
                            return;
                        }
                        world.getBlockAt(x, y, z).setType(Material.AIR, false);
                        cleared++;

                        // Z advances fastest, then Y, then X. A 2x2x2 volume at 3 blocks per tick
                        // clears 3, 3 and 2 blocks, then completes on the third run.
                        if (++z > volume.maxZ()) {
                            z = volume.minZ();
                            if (++y > volume.maxY()) {
                                y = volume.minY();
                                x++;
                            }
                        }
                    }
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        return future;
    }

    private CompletableFuture<Void> preloadChunks(World world, BoundingVolume vol) {
        Set<Long> needed = new HashSet<>();
        // Both end chunks are included: X from -5 to 20 gives chunks -1, 0 and 1.
        for (int cx = vol.minX() >> 4; cx <= vol.maxX() >> 4; cx++) {
            for (int cz = vol.minZ() >> 4; cz <= vol.maxZ() >> 4; cz++) {
                needed.add(toChunkKey(cx, cz));
            }
        }
        Stream<CompletableFuture<Chunk>> loads = needed.stream()
                .map(key -> world.getChunkAtAsync(
                        chunkXFromKey(key), chunkZFromKey(key), true));
        return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new));
    }

    /*  Chunk key helpers  */

    // chunk X in the high 32 bits, chunk Z in the low 32 bits
    private static long toChunkKey(int cx, int cz) {
        // Masking cz stops its sign extension from overwriting the X half. Without it, cz = -1
        // would set all 64 bits.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    private static int chunkXFromKey(long key) { return (int)(key >> 32); }
    /**
     * Truncating to the low 32 bits restores the signed Z value.
     */
    private static int chunkZFromKey(long key) { return (int) key; }

}
