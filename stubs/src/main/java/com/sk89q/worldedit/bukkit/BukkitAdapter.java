// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader and WorldGuardRegionGuard.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

/** Turns Bukkit worlds into WorldEdit worlds. */
public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world);
    }

    public static Location adapt(org.bukkit.Location location) {
        return new Location(adapt(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }

    /** A WorldEdit world backed by a Bukkit world. */
    public record BukkitWorld(org.bukkit.World world) implements World {
    }
}
