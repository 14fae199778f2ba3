// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

/** Builds an edit session bound to one world. */
public final class EditSessionBuilder {
    private World world;

    public EditSessionBuilder world(World world) {
        this.world = world;
        return this;
    }

    public EditSession build() {
        return new EditSession(world);
    }
}
