// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** A read-only copy of a chunk's blocks; x and z are 0..15 within the chunk. */
public interface ChunkSnapshot {
    int getX();
    int getZ();
    String getWorldName();
    Material getBlockType(int x, int y, int z);
    BlockData getBlockData(int x, int y, int z);
    /** Section sy counts 16-block slices from the world's minimum height. */
    boolean isSectionEmpty(int sy);
}
