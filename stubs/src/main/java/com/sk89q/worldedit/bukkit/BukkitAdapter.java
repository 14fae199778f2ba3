// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** Turns Bukkit worlds into WorldEdit worlds. */
public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world);
    }

    /** A WorldEdit world backed by a Bukkit world. */
    public record BukkitWorld(org.bukkit.World world) implements World {
    }
}
