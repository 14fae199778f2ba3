// Nexo stand-in (not the real plug-in): builds the item stack of a loaded Nexo item.
package com.nexomc.nexo.items;

import com.nexomc.nexo.api.NexoItems;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ItemBuilder {
    private final String id;
    private final Material material;

    public ItemBuilder(String id, Material material) {
        this.id = id;
        this.material = material;
    }

    /** A new stack of the item's material carrying its id. */
    public ItemStack build() {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(NexoItems.ID, PersistentDataType.STRING, id);
        stack.setItemMeta(meta);
        return stack;
    }
}
