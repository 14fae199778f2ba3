/*
 * Clears a bounding volume to air in batches on each scheduled run, walking a cursor from the
 * minimum corner with Z changing fastest, then Y, then X. The cursor survives between runs, and
 * the future completes once X has gone past the volume's maximum X.
 */
package com.renlaza.speawaysdk.arena.paste;

import com.renlaza.speawaysdk.arena.model.BoundingVolume;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

class DeleteTask extends BukkitRunnable {
    final TickedBlockPaster paster;
    final BoundingVolume bounds;
    final CompletableFuture<Void> future;
    final World world;
    /**
     * Cursor of the next block to clear; X reaching maxX + 1 marks that every block has been
     * cleared.
     */
    private int x;
    private int y;
    private int z;

    DeleteTask(TickedBlockPaster paster, BoundingVolume bounds, CompletableFuture<Void> future, World world, int key) {
        this.paster = paster;
        this.bounds = bounds;
        this.future = future;
        this.world = world;
        this.x = bounds.minX(1873679958);
        this.y = bounds.minY(1896586818);
        this.z = bounds.minZ(818181652);
    }

    public void run() {
        try {
            int cleared = 0;

            while (cleared < this.paster.blocksPerTick) {
                // The end is only noticed at the start of an iteration, so if the last block uses
                // up a run's budget, completion happens on the next tick: a 2×2×2 volume at 8 per
                // tick clears everything in one run and completes in the next.
                if (this.x > this.bounds.maxX(389926188)) {
                    this.future.complete(null);
                    this.cancel();
                    return;
                }

                // Passing false skips physics updates, so nearby blocks are not affected while the
                // volume is being cleared.
                this.world.getBlockAt(this.x, this.y, this.z).setType(Material.AIR, false);
                cleared++;
                // When Z passes its maximum it goes back to minZ and Y advances; when Y passes its
                // maximum it goes back to minY and X advances.
                ++this.z;
                if (this.z > this.bounds.maxZ(1791217411)) {
                    this.z = this.bounds.minZ(818181652);
                    ++this.y;
                    if (this.y > this.bounds.maxY(900975554)) {
                        this.y = this.bounds.minY(1896586818);
                        ++this.x;
                    }
                }
            }
        } catch (Throwable e) {
            this.future.completeExceptionally(e);
            this.cancel();
        }
    }
}
