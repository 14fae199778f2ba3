// WorldGuard stand-in (not the real API): written from the SDK's reflective calls in WorldGuardRegionGuard.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.util.Location;
import java.util.List;

/** Asks which regions hold a position. */
public final class RegionQuery {
    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    /** The regions whose world and box hold the location. */
    public List<ProtectedRegion> getApplicableRegions(Location location) {
        String world = ((BukkitAdapter.BukkitWorld) location.extent()).world().getName();
        return regions.stream().filter(r -> r.contains(world, location.x(), location.y(), location.z())).toList();
    }
}
