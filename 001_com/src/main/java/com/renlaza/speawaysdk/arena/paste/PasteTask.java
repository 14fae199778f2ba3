/*
 * Writes a paste job's blocks into the world a batch at a time on each scheduled run, placing
 * blocks in list order starting at index 0, and completes the shared future once every entry has
 * been placed.
 */
package com.renlaza.speawaysdk.arena.paste;

import com.renlaza.speawaysdk.arena.model.BlockEntry;

import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.scheduler.BukkitRunnable;

class PasteTask extends BukkitRunnable {
    final PasteJob job;
    final CompletableFuture<Void> future;
    /**
     * Position of the next entry, kept between runs so each tick continues where the last one
     * stopped.
     */
    private int index;

    PasteTask(TickedBlockPaster paster, PasteJob job, CompletableFuture<Void> future, int key) {
        this.job = job;
        this.future = future;
    }

    public void run() {
        try {
            int placed = 0;

            while (placed < this.job.blocksPerTick(162257302)) {
                if (this.index >= this.job.blocks(614116292).size()) {
                    break;
                }

                BlockEntry entry = (BlockEntry) this.job.blocks(614116292).get(this.index++);

                World world = this.job.world(575350188);
                int x = this.job.originX(231376359) + entry.relX(1224183352);
                int y = this.job.originY(375638147) + entry.relY(2142438647);
                int z = this.job.originZ(266892022) + entry.relZ(831641031);
                Block block = world.getBlockAt(x, y, z);
                // Passing false skips physics updates, so neighbouring blocks do not react while
                // the structure is only partly built.
                block.setBlockData(entry.blockData(1790250694), false);
                placed++;
            }

            // Checked after the loop, so the run that places the last block completes the future;
            // with 250 blocks at 100 per tick this is the third run, and an empty list completes
            // on the first run.
            if (this.index >= this.job.blocks(614116292).size()) {
                this.future.complete(null);
                this.cancel();
            }
        } catch (Throwable e) {
            // A failure ends the timer as well, so no further runs try to continue a broken job.
            this.future.completeExceptionally(e);
            this.cancel();
        }
    }
}
