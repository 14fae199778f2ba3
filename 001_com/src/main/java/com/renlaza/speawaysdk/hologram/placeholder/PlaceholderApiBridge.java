/*
 * Soft hook to PlaceholderAPI: when a plugin named PlaceholderAPI is enabled, its placeholders in
 * the text are resolved for the player. Without it, or when its classes fail at run time, the text
 * comes back unchanged.
 */
package com.renlaza.speawaysdk.hologram.placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderApiBridge {

    private PlaceholderApiBridge() {
    }

    public static String apply(Player player, String text) {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        try {
            return me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable t) {
            return text;
        }
    }
}
