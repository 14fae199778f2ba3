/*
 * Reads the skin of an online player from the profile the server already holds: the textures
 * property the client logged in with, signature included. A player who is not online, or whose
 * profile has no textures, gives nothing.
 */
package com.renlaza.speawaysdk.skin.source;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.renlaza.speawaysdk.skin.SkinTexture;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PaperProfileSkinSource {

    public PaperProfileSkinSource() {
    }

    public Optional<SkinTexture> lookup(UUID player) {
        Player online = Bukkit.getPlayer(player);
        return online == null ? Optional.empty() : texturesOf(online);
    }

    /**
     * The textures property of the player's profile.
     */
    public static Optional<SkinTexture> texturesOf(Player player) {
        for (ProfileProperty property : player.getPlayerProfile().getProperties()) {
            if (property.getName().equals("textures")) {
                return Optional.of(new SkinTexture(property.getValue(), property.getSignature()));
            }
        }
        return Optional.empty();
    }
}
