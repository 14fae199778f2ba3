/*
 * Bukkit listener that forwards inventory click, drag and close events, and player quits, to one
 * InventoryKitEditor, each call with a fixed integer as its second argument. It holds no state
 * beyond the editor and receives nothing until it is registered with the plugin manager.
 */
package com.renlaza.speawaysdk.kit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class InventoryKitEditorListener implements Listener {

    private final InventoryKitEditor editor;

    public InventoryKitEditorListener(InventoryKitEditor editor) {
        this.editor = editor;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // These handlers use default priority and do not ignore cancelled events, so the editor
        // also sees clicks that other handlers have cancelled.
        editor.handleClick(event, 686835558);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        editor.handleDrag(event, 1757222870);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        editor.handleClose(event, 1604360230);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A quit goes to discard rather than handleClose and passes only the player.
        editor.discard(event.getPlayer(), 587061888);
    }
}
