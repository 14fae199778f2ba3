// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes item metas. */
public interface ItemFactory {
    /** A new, empty meta for the material; null for air. */
    ItemMeta getItemMeta(Material material);
}
