/*
 * Trims the command list the server sends a player: every namespaced label ("plugin:command") is
 * removed, so tab completion shows each command once under its plain name. The commands still run
 * when typed in full; only the list the client sees changes.
 */
package com.renlaza.speawaysdk.command.impl;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.Plugin;

public final class NamespacedCommandSendFilter implements Listener {

    private final Plugin plugin;

    public NamespacedCommandSendFilter(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCommandSend(PlayerCommandSendEvent event) {
        event.getCommands().removeIf(command -> command.contains(":"));
    }
}
