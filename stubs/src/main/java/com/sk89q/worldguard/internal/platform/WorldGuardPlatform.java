// WorldGuard stand-in (not the real API): written from the SDK's reflective calls in WorldGuardRegionGuard.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The server WorldGuard runs on; holds the regions. */
public final class WorldGuardPlatform {
    private final RegionContainer regions = new RegionContainer();

    public RegionContainer getRegionContainer() {
        return regions;
    }
}
