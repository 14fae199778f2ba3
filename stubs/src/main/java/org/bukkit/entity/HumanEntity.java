// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human: a player's body with its inventory and open window. */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    InventoryView getOpenInventory();
    /** Opens the inventory; an open non-player inventory is closed first (InventoryCloseEvent). Null when cancelled. */
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    void closeInventory(org.bukkit.event.inventory.InventoryCloseEvent.Reason reason);
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    boolean isSleeping();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
}
