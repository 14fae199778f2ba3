// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

/** A connection in the game phase: it has a player. */
public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
