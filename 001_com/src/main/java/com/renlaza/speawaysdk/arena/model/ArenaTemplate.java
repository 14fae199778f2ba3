/*
 * Describes one arena kind: its id and display name, the schematic file it is pasted from (a name
 * under the schematic directory), its size, floor height, spawn points in order and the bounds
 * that deprovisioning clears. Spawn points and bounds are relative to the instance origin.
 */
package com.renlaza.speawaysdk.arena.model;

import java.util.List;

public record ArenaTemplate(
        String id,
        String name,
        String schematicFile,
        int width,
        int height,
        int depth,
        List<SpawnPoint> spawnPoints,
        int floorY,
        BoundingVolume bounds
) {
}
