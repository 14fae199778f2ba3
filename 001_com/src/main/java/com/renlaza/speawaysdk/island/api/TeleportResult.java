/*
 * How a teleport request ended: the player was moved on this server, or sent to the server that
 * hosts the island, where the move completes on arrival.
 */
package com.renlaza.speawaysdk.island.api;

public enum TeleportResult {
    TELEPORTED,
    SENT_TO_SERVER
}
