/*
 * One placed copy of a template: its id, the template, the slot it occupies, the world origin its
 * blocks were pasted at and its state.
 */
package com.renlaza.speawaysdk.arena.model;

import java.util.UUID;

public record ArenaInstance(
        UUID id,
        ArenaTemplate template,
        int slotIndex,
        int originX,
        int originY,
        int originZ,
        ArenaState state
) {
}
