// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.inventory;

/** Something that owns an inventory (a player, a container, a plug-in menu). */
public interface InventoryHolder {
    Inventory getInventory();
}
