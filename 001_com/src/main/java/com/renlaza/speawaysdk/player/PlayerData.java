/*
 * Data a plug-in keeps about one player, identified by the player's UUID.
 */
package com.renlaza.speawaysdk.player;

import java.util.UUID;

public interface PlayerData {

    UUID getUuid();
}
