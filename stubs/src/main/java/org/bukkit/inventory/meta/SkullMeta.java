// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** A player head's owner. */
public interface SkullMeta extends ItemMeta {
    boolean hasOwner();
    OfflinePlayer getOwningPlayer();
    boolean setOwningPlayer(OfflinePlayer owner);
    @Deprecated
    String getOwner();
    @Deprecated
    boolean setOwner(String owner);
    org.bukkit.profile.PlayerProfile getOwnerProfile();
    void setOwnerProfile(org.bukkit.profile.PlayerProfile profile);
    com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile();
    void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile profile);
    @Override
    SkullMeta clone();
}
