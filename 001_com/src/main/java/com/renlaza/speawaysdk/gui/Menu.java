/*
 * A chest menu of rows of nine slots. Each slot holds an item and the handler run when it is
 * clicked; clicks never move the items. fill puts an item in every slot still empty.
 */
package com.renlaza.speawaysdk.gui;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/** A chest menu with a click handler per slot. */
public interface Menu {

    void open(Player player);

    /** Closes the menu for everyone viewing it. */
    void close();

    Menu slot(int slot, ItemStack item, Consumer<InventoryClickEvent> action);

    Menu fill(ItemStack item);

    Menu onClose(Consumer<InventoryCloseEvent> action);
}
