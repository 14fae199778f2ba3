/*
 * A chest-style kit editor: opens an editor window for a player from a session, reports whether
 * the player is editing, takes the inventory events forwarded to it, and ends the edit by saving or
 * discarding. Each handle method returns true when it dealt with the event.
 */
package com.renlaza.speawaysdk.kit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public interface InventoryKitEditor {

    void open(Player player, InventoryKitEditorSession session);

    boolean isEditing(UUID uniqueId);

    boolean handleClick(InventoryClickEvent event, int key);

    boolean handleDrag(InventoryDragEvent event, int key);

    boolean handleClose(InventoryCloseEvent event, int key);

    void discard(Player player, int key);

    void save(Player player);
}
