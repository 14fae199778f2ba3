// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block's state at the time it was read. */
public interface BlockState {
    Block getBlock();
    World getWorld();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    int getX();
    int getY();
    int getZ();
    boolean update();
    boolean update(boolean force);
}
