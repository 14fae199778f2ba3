// Nexo stand-in (not the real plug-in): the loaded Nexo items by id.
package com.nexomc.nexo.api;

import com.nexomc.nexo.NexoPlugin;
import com.nexomc.nexo.items.ItemBuilder;
import org.bukkit.NamespacedKey;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class NexoItems {
    /** Where a built item carries its id. */
    public static final NamespacedKey ID = new NamespacedKey("nexo", "id");

    private NexoItems() {
    }

    /** The builder of a loaded item; null when the id is unknown or Nexo is not enabled. */
    public static ItemBuilder itemFromId(String id) {
        NexoPlugin nexo = NexoPlugin.instance();
        Material material = nexo == null ? null : nexo.item(id);
        return material == null ? null : new ItemBuilder(id, material);
    }

    /** The id a Nexo item carries; null for any other item. */
    public static String idFromItem(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        ItemMeta meta = stack.getItemMeta();
        return meta.getPersistentDataContainer().get(ID, PersistentDataType.STRING);
    }
}
