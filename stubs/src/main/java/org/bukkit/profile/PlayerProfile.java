// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.profile;

import java.util.UUID;

/** A player's game profile (Bukkit view). */
public interface PlayerProfile {
    UUID getUniqueId();
    String getName();
    PlayerTextures getTextures();
    void setTextures(PlayerTextures textures);
    boolean isComplete();
}
