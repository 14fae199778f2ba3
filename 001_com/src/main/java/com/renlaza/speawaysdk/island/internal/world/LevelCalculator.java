/*
 * Computes an island's level points by loading each already generated chunk that overlaps the
 * square around the center, snapshotting it, and summing block weights on the worker executor.
 * points() gathers the chunk futures and waits for all of them. count() then adds up one snapshot,
 * limited to the square's X/Z bounds and the full world height.
 */
package com.renlaza.speawaysdk.island.internal.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * Scores an island by summing the weight of its blocks within the given radius
 * around its center. Generated chunks are loaded asynchronously and
 * snapshotted, then counted on the worker executor; the future carries no
 * Bukkit types, only the total.
 */
public final class LevelCalculator {
    private final Executor worker;

    public LevelCalculator(@NotNull Executor worker) {
        this.worker = worker;
    }

    public @NotNull CompletableFuture<Long> points(@NotNull World world, int centerX, int centerZ, int radius, @NotNull Map<Material, Integer> weights) {
        int minX = centerX - radius;
        int maxX = centerX + radius;
        int minZ = centerZ - radius;
        int maxZ = centerZ + radius;

        List<CompletableFuture<ChunkSnapshot>> pending = new ArrayList<>();
        // Shifting right by 4 floors the coordinate to a chunk index even for negatives. For
        // example, center 0 with radius 20 covers x from -20 to 20, which is chunks -2 through 1.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // Chunks that have never been generated are skipped rather than generated, so they
                // add nothing.
                if (!world.isChunkGenerated(chunkX, chunkZ)) continue;
                // The snapshot is taken without the optional heightmap and biome data, which
                // counting does not need.
                pending.add(world.getChunkAtAsync(chunkX, chunkZ).thenApply(chunk -> chunk.getChunkSnapshot(false, false, false)));
            }
        }

        // World heights are read here on the calling thread, so the worker task touches only
        // snapshots.
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight();
        // If any chunk load fails, the whole result fails. Once allOf has completed, each join
        // returns without blocking.
        return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new)).thenApplyAsync(ignored -> {
            long points = 0;
            for (CompletableFuture<ChunkSnapshot> future : pending) {
                points += count(future.join(), minX, maxX, minZ, maxZ, minHeight, maxHeight, weights);
            }
            return points;
        }, worker);
    }

    static long count(ChunkSnapshot snapshot, int minX, int maxX, int minZ, int maxZ, int minHeight, int maxHeight, Map<Material, Integer> weights) {
        int chunkMinX = snapshot.getX() << 4;
        int chunkMinZ = snapshot.getZ() << 4;
        long points = 0;
        // Section indices count up from minHeight in steps of 16. With minHeight -64, base -64 is
        // section 0 and base 0 is section 4. Empty sections are skipped whole.
        for (int sectionBase = minHeight; sectionBase < maxHeight; sectionBase += 16) {
            if (snapshot.isSectionEmpty((sectionBase - minHeight) >> 4)) continue;
            for (int y = 0; y < 16; y++) {
                int blockY = sectionBase + y;
                for (int localX = 0; localX < 16; localX++) {
                    int blockX = chunkMinX + localX;
                    // Chunks on the edge of the area are clipped to the square's bounds, so blocks
                    // outside the radius never score.
                    if (blockX < minX || blockX > maxX) continue;
                    for (int localZ = 0; localZ < 16; localZ++) {
                        int blockZ = chunkMinZ + localZ;
                        if (blockZ < minZ || blockZ > maxZ) continue;
                        // Materials missing from the weights map score nothing.
                        Integer weight = weights.get(snapshot.getBlockType(localX, blockY, localZ));
                        if (weight != null) points += weight;
                    }
                }
            }
        }
        return points;
    }
}
