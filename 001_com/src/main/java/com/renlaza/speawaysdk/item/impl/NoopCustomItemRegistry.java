/*
 * The registry used when no item plugin is installed: every id is unknown.
 */
package com.renlaza.speawaysdk.item.impl;

import com.renlaza.speawaysdk.item.CustomItemProvider;
import com.renlaza.speawaysdk.item.CustomItemRegistry;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Knows no custom items.
 */
public class NoopCustomItemRegistry implements CustomItemRegistry {

    @Override
    public Optional<ItemStack> resolve(String itemId) {
        return Optional.empty();
    }

    @Override
    public Optional<String> resolveGlyph(String glyphId) {
        return Optional.empty();
    }

    @Override
    public CustomItemProvider activeProvider() {
        return CustomItemProvider.NONE;
    }
}
