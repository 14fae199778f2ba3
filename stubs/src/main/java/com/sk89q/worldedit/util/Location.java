// WorldEdit stand-in (not the real API): written from the SDK's reflective calls in WorldGuardRegionGuard.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

/** A position in a WorldEdit world. */
public record Location(World extent, double x, double y, double z) {
}
