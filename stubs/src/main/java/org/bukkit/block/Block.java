// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position of a world, read and written live. */
public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Chunk getChunk();
    Material getType();
    BlockData getBlockData();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    Block getRelative(BlockFace face);
    Block getRelative(int dx, int dy, int dz);
    BlockState getState();
    BlockState getState(boolean useSnapshot);
    boolean isEmpty();
}
