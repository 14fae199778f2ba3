// WorldGuard stand-in (not the real API): written from the SDK's reflective calls in WorldGuardRegionGuard.
package com.sk89q.worldguard.protection.regions;

import java.util.List;

/** The regions of every world, as the WorldGuard plug-in read them. */
public final class RegionContainer {
    private volatile List<ProtectedRegion> regions = List.of();

    /** Replaces the regions (the plug-in, on enable and disable). */
    public void set(List<ProtectedRegion> regions) {
        this.regions = List.copyOf(regions);
    }

    public RegionQuery createQuery() {
        return new RegionQuery(regions);
    }
}
