// Nexo stand-in (not the real plug-in): sends Nexo's pack to a player.
package com.nexomc.nexo.api;

import com.nexomc.nexo.NexoPlugin;
import org.bukkit.entity.Player;

public final class NexoPack {
    private NexoPack() {
    }

    /** The pack built at the last reload, with its SHA-1. */
    public static void sendPack(Player player) {
        NexoPlugin nexo = NexoPlugin.instance();
        if (nexo != null) player.setResourcePack(nexo.packUrl(), nexo.packSha1());
    }
}
