// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
}
