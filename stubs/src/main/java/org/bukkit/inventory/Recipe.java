// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.inventory;

/** A crafting recipe. */
public interface Recipe {
    ItemStack getResult();
}
