/*
 * Asks several registries in the order given and answers with the first that knows the id, so with
 * Nexo and ItemsAdder both installed each prefix reaches the plugin that owns it.
 */
package com.renlaza.speawaysdk.item.impl;

import com.renlaza.speawaysdk.item.CustomItemProvider;
import com.renlaza.speawaysdk.item.CustomItemRegistry;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.inventory.ItemStack;

/**
 * The first non-empty answer of its registries.
 */
public class MultiProviderRegistry implements CustomItemRegistry {

    private final List<CustomItemRegistry> registries;

    public MultiProviderRegistry(CustomItemRegistry... registries) {
        this.registries = List.of(registries);
    }

    @Override
    public Optional<ItemStack> resolve(String itemId) {
        return first(r -> r.resolve(itemId));
    }

    @Override
    public Optional<String> resolveGlyph(String glyphId) {
        return first(r -> r.resolveGlyph(glyphId));
    }

    private <T> Optional<T> first(Function<CustomItemRegistry, Optional<T>> ask) {
        for (CustomItemRegistry registry : registries) {
            Optional<T> answer = ask.apply(registry);
            if (answer.isPresent()) {
                return answer;
            }
        }
        return Optional.empty();
    }

    @Override
    public CustomItemProvider activeProvider() {
        return CustomItemProvider.MULTI;
    }
}
