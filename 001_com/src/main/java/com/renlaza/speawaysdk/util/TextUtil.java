/*
 * Sends MiniMessage lines that use the palette tags (accent, muted, ...) to a command sender,
 * parsed with Palette.mini().
 */
package com.renlaza.speawaysdk.util;

import com.renlaza.speawaysdk.lang.Palette;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public final class TextUtil {

    private TextUtil() {
    }

    public static void send(@NotNull CommandSender sender, @NotNull String miniMessage) {
        sender.sendMessage(Palette.mini().deserialize(miniMessage));
    }
}
