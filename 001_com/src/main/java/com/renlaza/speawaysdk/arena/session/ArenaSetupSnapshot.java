/*
 * The saved state of one admin's arena setup: the staging slot in use (-1 for none), the step,
 * the chosen schematic and template name, the staging bounds, the spawn points placed so far and
 * the time of the last change. The schematic, the template name and the bounds may be null.
 */
package com.renlaza.speawaysdk.arena.session;

import com.renlaza.speawaysdk.arena.model.BoundingVolume;
import com.renlaza.speawaysdk.arena.model.SpawnPoint;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record ArenaSetupSnapshot(
        UUID adminUuid,
        int stagingSlot,
        ArenaSetupState state,
        String selectedSchematic,
        String templateName,
        BoundingVolume stagingBounds,
        List<SpawnPoint> spawnPoints,
        Instant lastUpdatedAt
) {
}
