/*
 * An axis-aligned box of whole blocks given by its two corners. Both corners are inclusive, so a
 * volume from (0, 0, 0) to (1, 0, 1) covers four blocks. Templates keep their bounds relative to
 * the instance origin; deletion works on world coordinates.
 */
package com.renlaza.speawaysdk.arena.model;

public record BoundingVolume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /**
     * Same as the canonical constructor; key has no effect.
     */
    public BoundingVolume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int key) {
        this(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
