// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A player's open window: a top inventory over the player's own. An abstract class (as in the Bukkit
 * that triumph-gui was built against), raw slots count the top inventory first.
 */
public abstract class InventoryView {
    public static final int OUTSIDE = -999;

    public abstract Inventory getTopInventory();
    public abstract Inventory getBottomInventory();
    public abstract HumanEntity getPlayer();
    public abstract InventoryType getType();
    public abstract Component title();
    public abstract String getTitle();

    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }

    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    public void setCursor(ItemStack item) {
        getPlayer().setItemOnCursor(item);
    }

    public ItemStack getCursor() {
        return getPlayer().getItemOnCursor();
    }

    /** The inventory the raw slot falls in; null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** Raw slot to the slot index within its inventory (the player's hotbar comes last in raw order). */
    public int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) {
            return rawSlot;
        }
        int slot = rawSlot - top;
        if (slot >= 27 && slot < 36) {
            return slot - 27;
        }
        if (slot < 27) {
            return slot + 9;
        }
        return slot;
    }

    public InventoryType.SlotType getSlotType(int slot) {
        if (slot < 0 || slot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        int top = getTopInventory().getSize();
        if (slot >= top && slot - top >= 27) return InventoryType.SlotType.QUICKBAR;
        return InventoryType.SlotType.CONTAINER;
    }

    public void close() {
        getPlayer().closeInventory();
    }

    public int countSlots() {
        return getTopInventory().getSize() + 36;
    }
}
