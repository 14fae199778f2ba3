/*
 * A spawn position relative to the arena's origin, with the facing a player takes there.
 */
package com.renlaza.speawaysdk.arena.model;

public record SpawnPoint(double relX, double relY, double relZ, float yaw, float pitch) {
}
