// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block kind with its state properties, e.g. minecraft:oak_stairs[facing=north]. */
public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    boolean matches(BlockData data);
    BlockData clone();
}
