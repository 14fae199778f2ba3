/*
 * The saved kit: each occupied editor slot with a copy of its item.
 */
package com.renlaza.speawaysdk.kit;

import java.util.Map;

import org.bukkit.inventory.ItemStack;

public record KitContents(Map<Integer, ItemStack> items) {

    // The int argument is not used.
    public KitContents(Map<Integer, ItemStack> items, int key) {
        this(items);
    }
}
