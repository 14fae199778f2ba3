/*
 * A right click (main hand) on a hologram whose record names a server sends the player there
 * through the proxy's BungeeCord channel, and the click goes no further.
 */
package com.renlaza.speawaysdk.hologram.interaction;

import com.renlaza.speawaysdk.hologram.impl.HologramRegistryImpl;
import com.renlaza.speawaysdk.messaging.BungeeCordMessenger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class HologramInteractionListener implements Listener {

    private final HologramRegistryImpl registry;

    public HologramInteractionListener(HologramRegistryImpl registry) {
        this.registry = registry;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        // The server fires one event per hand; only the main hand counts.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        String server = registry.clickTarget(event.getRightClicked());
        if (server == null) {
            return;
        }
        event.setCancelled(true);
        BungeeCordMessenger.connect(event.getPlayer(), registry.plugin(), server);
    }
}
