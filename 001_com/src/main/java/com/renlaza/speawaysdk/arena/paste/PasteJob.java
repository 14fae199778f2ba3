/*
 * The fixed inputs of one paste run: the target world, the origin the relative block positions are
 * added to, the blocks in placing order and the per-tick budget.
 */
package com.renlaza.speawaysdk.arena.paste;

import com.renlaza.speawaysdk.arena.model.BlockEntry;

import java.util.List;

import org.bukkit.World;

record PasteJob(World world, int originX, int originY, int originZ, List<BlockEntry> blocks, int blocksPerTick) {
}
