// ItemsAdder stand-in (not the real plug-in): a loaded ItemsAdder item; lives only in the ItemsAdder plug-in's own jar.
package dev.lone.itemsadder.api;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class CustomStack {
    private final String namespacedId;
    private final Material material;

    private CustomStack(String namespacedId, Material material) {
        this.namespacedId = namespacedId;
        this.material = material;
    }

    /** The loaded item &lt;namespace&gt;:&lt;id&gt;; null when unknown. */
    public static CustomStack getInstance(String namespacedId) {
        Material material = ItemsAdder.item(namespacedId);
        return material == null ? null : new CustomStack(namespacedId, material);
    }

    /** A new stack of the item's material carrying its id under itemsadder:id. */
    public ItemStack getItemStack() {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("itemsadder", "id"), PersistentDataType.STRING, namespacedId);
        stack.setItemMeta(meta);
        return stack;
    }
}
