// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.world.World;

/** An edit session on one world; a paste writes into it. */
public final class EditSession implements Extent, AutoCloseable {
    private final World world;

    EditSession(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public void close() {
    }
}
