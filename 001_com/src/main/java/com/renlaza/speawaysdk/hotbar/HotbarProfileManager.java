/*
 * Keeps one hotbar profile per player: set, read and clear it, put its items into the player's
 * hotbar, and run a binding from the player's interact event.
 */
package com.renlaza.speawaysdk.hotbar;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;

public interface HotbarProfileManager {

    void setProfile(UUID playerUuid, HotbarProfile profile);

    Optional<HotbarProfile> getProfile(UUID playerUuid);

    void clearProfile(UUID playerUuid);

    void apply(Player player);

    /**
     * Returns true when the event ran a binding's handler (the event is then cancelled).
     */
    boolean handleInteract(PlayerInteractEvent event);
}
