/*
 * One block of a parsed schematic: its position relative to the paste origin and the block data
 * to place there.
 */
package com.renlaza.speawaysdk.arena.model;

import org.bukkit.block.data.BlockData;

public record BlockEntry(int relX, int relY, int relZ, BlockData blockData) {

    /**
     * Same as the canonical constructor; key has no effect.
     */
    public BlockEntry(int relX, int relY, int relZ, BlockData blockData, int key) {
        this(relX, relY, relZ, blockData);
    }
}
