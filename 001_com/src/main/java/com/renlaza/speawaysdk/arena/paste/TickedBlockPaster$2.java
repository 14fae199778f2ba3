/*
 * A repeating per-tick task sets every block of an inclusive box to air, at most blocksPerTick per
 * run. It resumes each tick from the cursor held in x, y and z.
 */
package com.renlaza.speawaysdk.arena.paste;

import com.renlaza.speawaysdk.arena.model.BoundingVolume;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

class TickedBlockPaster$2 extends BukkitRunnable {

    /**
     * Position of the next block to clear. It starts at the box's minimum corner.
     */
    private int x;
    private int y;
    private int z;
    final BoundingVolume bounds;
    final CompletableFuture future;
    final World world;
    final TickedBlockPaster paster;

    TickedBlockPaster$2(TickedBlockPaster paster, BoundingVolume bounds, CompletableFuture future, World world, int key) {
        this.paster = paster;
        this.bounds = bounds;
        this.future = future;
        this.world = world;
        this.x = bounds.minX(1948156063);
        this.y = bounds.minY(1077187489);
        this.z = bounds.minZ(1440158205);
    }

    @Override
    public void run()
    {
        try {
            for (int i = 0; i < paster.blocksPerTick; i++)
            {
                // The check runs before each write, so when a run clears the last block at the end
                // of its loop, completion waits for the next tick. A 2 by 1 by 2 box at 4 per tick
                // finishes in its second run.
                if (x > bounds.maxX(933099525))
                {
                    future.complete(null);
                    cancel();
                    return;
                }
                // Passing false skips physics updates while the box is cleared.
                world.getBlockAt(x, y, z).setType(Material.AIR, false);
                // Walk the volume with Z fastest, then Y, then X.
                ++z;
                if (z > bounds.maxZ(1744516265)) {
                    z = bounds.minZ(1440158205);
                    ++y;
                    if (y > bounds.maxY(1065698385)) {
                        y = bounds.minY(1077187489);
                        ++x;
                    }
                }
            }
        } catch (Throwable ex)
        {
            // Any failure cancels the timer and passes the error to the caller's future.
            future.completeExceptionally(ex);
            cancel();
        }
    }
}
