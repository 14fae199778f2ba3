/*
 * A repeating per-tick task writes a paste job's blocks in list order, at most blocksPerTick per
 * run. It completes the shared future when the list is exhausted, or fails it on any error.
 */
package com.renlaza.speawaysdk.arena.paste;

import com.renlaza.speawaysdk.arena.model.BlockEntry;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.scheduler.BukkitRunnable;

class TickedBlockPaster$1 extends BukkitRunnable {

    /**
     * Position in the block list. It survives between ticks, so each run resumes where the
     * previous one stopped.
     */
    private int index;
    final PasteJob job;
    final CompletableFuture future;

    TickedBlockPaster$1(TickedBlockPaster paster, PasteJob job, CompletableFuture future, int key) {
        this.job = job;
        this.future = future;
    }

    @Override
    public void run() {
        try
        {
            for (int i = 0; i < job.blocksPerTick(830139650); i++)
            {
                // An empty list completes on the first run.
                if (index >= job.blocks(1795206256).size())
                {
                    future.complete(null);
                    cancel();
                    return;
                }

                // With 250 blocks at 100 per tick, the runs place 100, 100 and 50, and the third
                // run completes right after its loop.
                final BlockEntry e = (BlockEntry) job.blocks(1795206256).get(index++);
                final Block block = job.world(1650713511)
                        .getBlockAt(job.originX(1513441840) + e.relX(190317334),
                                job.originY(1258112201) + e.relY(1648202487),
                                job.originZ(383846168) + e.relZ(1824116655));
                // Passing false skips physics updates while the arena is half built.
                block.setBlockData(e.blockData(1728812457), false);
            }

            // Finish in the same tick once the last block has been placed.
            if (index >= job.blocks(1795206256).size())
            {
                future.complete(null);
                cancel();
            }
        } catch (Throwable ex)
        {
            // Cancelling here stops the timer from running again after an error.
            future.completeExceptionally(ex);
            cancel();
        }
    }
}
