/*
 * Item registry backed by ItemsAdder, reached only through reflection. resolve accepts identifiers
 * whose parsed prefix is "itemsadder" and asks CustomStack.getInstance for the rest ("ns:ruby");
 * an unknown id (null) or any failure gives an empty Optional. ItemsAdder glyphs are not looked up.
 */
package com.renlaza.speawaysdk.item.impl;

import com.renlaza.speawaysdk.item.CustomItemProvider;
import com.renlaza.speawaysdk.item.CustomItemRegistry;
import com.renlaza.speawaysdk.item.ItemIdentifier;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public class ItemsAdderItemProvider implements CustomItemRegistry {

    private static final String CUSTOM_STACK = "dev.lone.itemsadder.api.CustomStack";

    @Override
    public Optional<ItemStack> resolve(String itemId) {
        return ItemIdentifier.parse(itemId)
                .filter(id -> "itemsadder".equals(id.prefix()))
                .flatMap(id -> stack(id.id()));
    }

    private static Optional<ItemStack> stack(String namespacedId) {
        try {
            Class<?> customStack = Class.forName(CUSTOM_STACK);
            Object stack = customStack.getMethod("getInstance", String.class).invoke(null, namespacedId);
            if (stack == null) {
                return Optional.empty();
            }
            return Optional.ofNullable((ItemStack) customStack.getMethod("getItemStack").invoke(stack));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> resolveGlyph(String glyphId) {
        return Optional.empty();
    }

    @Override
    public CustomItemProvider activeProvider() {
        return CustomItemProvider.ITEMS_ADDER;
    }
}
