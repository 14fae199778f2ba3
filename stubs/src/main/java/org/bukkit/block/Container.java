// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block state that holds an inventory (chest, barrel, hopper...). */
public interface Container extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
