/*
 * Keeps per-viewer holograms in step with the players online: a joining player gets their own
 * displays, a leaving player's displays are removed.
 */
package com.renlaza.speawaysdk.hologram.interaction;

import com.renlaza.speawaysdk.hologram.impl.HologramRegistryImpl;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class HologramPlayerLifecycleListener implements Listener {

    private final HologramRegistryImpl registry;

    public HologramPlayerLifecycleListener(HologramRegistryImpl registry) {
        this.registry = registry;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        registry.spawnViews(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        registry.removeViews(event.getPlayer());
    }
}
