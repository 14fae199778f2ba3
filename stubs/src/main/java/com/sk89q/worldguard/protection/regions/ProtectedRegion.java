// WorldGuard stand-in (not the real API): written from the SDK's reflective calls in WorldGuardRegionGuard.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/** A named box of blocks in one world, between two corners (both inside). */
public record ProtectedRegion(String id, String world, BlockVector3 corner, BlockVector3 otherCorner) {
    public String getId() {
        return id;
    }

    boolean contains(String world, double x, double y, double z) {
        return this.world.equals(world) && within(x, corner.x(), otherCorner.x())
                && within(y, corner.y(), otherCorner.y()) && within(z, corner.z(), otherCorner.z());
    }

    private static boolean within(double v, int a, int b) {
        return Math.floor(v) >= Math.min(a, b) && Math.floor(v) <= Math.max(a, b);
    }
}
