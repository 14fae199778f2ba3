// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item frame. */
public interface ItemFrame extends Hanging {
    ItemStack getItem();
    void setItem(ItemStack item);
}
