/*
 * The custom items of the item plugins on the server, asked by prefixed id ("nexo:ruby",
 * "itemsadder:ns:ruby"). CustomItemRegistryFactory picks the implementation that fits the plugins
 * installed.
 */
package com.renlaza.speawaysdk.item;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Custom items and glyphs of the installed item plugin(s).
 */
public interface CustomItemRegistry {

    /** The item of that prefixed id; empty for another plugin's prefix or an unknown id. */
    Optional<ItemStack> resolve(String itemId);

    /** The text that shows the glyph of that id; empty when unknown. */
    Optional<String> resolveGlyph(String glyphId);

    /** Which provider answers. */
    CustomItemProvider activeProvider();
}
