/*
 * Finishes a cross-server island teleport when the player arrives: on join, the pending record
 * left by the sending server is taken and the player is moved to the island.
 */
package com.renlaza.speawaysdk.island.internal.listener;

import com.renlaza.speawaysdk.island.internal.IslandEngine;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class SessionListener implements Listener {

    private final IslandEngine engine;

    public SessionListener(IslandEngine engine) {
        this.engine = engine;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        engine.teleportOps().completePendingFor(event.getPlayer());
    }
}
