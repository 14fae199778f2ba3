/*
 * Turns a square region of a world to air over the full build height, a budget of blocks per
 * tick, through the arena engine's ticked paster (chunks are loaded first). The future completes
 * on the main thread once the whole region is air.
 */
package com.renlaza.speawaysdk.island.internal.world;

import com.renlaza.speawaysdk.arena.model.BoundingVolume;
import com.renlaza.speawaysdk.arena.paste.TickedBlockPaster;

import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class RegionClearer {

    private final TickedBlockPaster paster;

    public RegionClearer(@NotNull JavaPlugin plugin, int blocksPerTick) {
        this.paster = new TickedBlockPaster(plugin, blocksPerTick);
    }

    public @NotNull CompletableFuture<Void> clear(@NotNull World world, int minX, int minZ, int maxX, int maxZ) {
        return paster.delete(new BoundingVolume(minX, world.getMinHeight(), minZ,
                maxX, world.getMaxHeight() - 1, maxZ), world);
    }
}
