/*
 * Sends BungeeCord plug-in messages for a backend plugin. ensureOutgoingChannel opens the outgoing
 * BungeeCord channel for a plugin unless it is already open. connect asks the proxy to move a
 * player to another server: the message is the UTF strings "Connect" and the server name, sent
 * from the player on that channel.
 */
package com.renlaza.speawaysdk.messaging;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class BungeeCordMessenger {

    private static final String CHANNEL = "BungeeCord";

    private BungeeCordMessenger() {
    }

    public static void ensureOutgoingChannel(@NotNull Plugin plugin) {
        if (!plugin.getServer().getMessenger().isOutgoingChannelRegistered(plugin, CHANNEL)) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        }
    }

    public static void connect(@NotNull Player player, @NotNull Plugin plugin, @NotNull String server) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("Connect");
            out.writeUTF(server);
        } catch (IOException e) {
            // A byte array stream does not fail; this only satisfies the checked signature.
            throw new UncheckedIOException(e);
        }
        player.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
    }
}
