/*
 * Item registry backed by Nexo, which it reaches only through NexoItemResolver and reflection.
 * resolve accepts identifiers whose parsed prefix is "nexo" and passes the remaining id to
 * NexoItemResolver. resolveGlyph reflectively calls GlyphTag.getGlyphTag and returns its text. In
 * both methods any failure yields an empty Optional.
 */
package com.renlaza.speawaysdk.item.impl;

import com.renlaza.speawaysdk.item.CustomItemProvider;
import com.renlaza.speawaysdk.item.CustomItemRegistry;
import com.renlaza.speawaysdk.item.ItemIdentifier;

import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

public class NexoItemProvider implements CustomItemRegistry {

    private static final Logger LOGGER = Logger.getLogger(NexoItemProvider.class.getName());

    public NexoItemProvider() {
        // Construction does not need Nexo; this check only decides whether to log.
        if (NexoItemResolver.isNexoAvailable()) {
            LOGGER.fine("Nexo item provider initialized.");
        }
    }

    @Override
    public Optional<ItemStack> resolve(String itemId) {
        // Any other prefix, or an id that ItemIdentifier.parse rejects, gives empty without
        // touching Nexo.
        return ItemIdentifier.parse(itemId)
                .filter(id -> "nexo".equals(id.prefix()))
                .flatMap(id -> NexoItemResolver.resolve(id.id()));
    }

    @Override
    public Optional<String> resolveGlyph(String glyphId) {
        // Unlike resolve, the raw glyphId is passed to getGlyphTag unparsed.
        try {
            Class<?> glyphTagClass = NexoItemResolver.nexoClass("com.nexomc.nexo.fonts.GlyphTag").orElse(null);
            if (glyphTagClass == null) {
                return Optional.empty();
            }

            // Invoking with a null receiver only works for a static method; otherwise the thrown
            // exception is caught below and empty is returned.
            Object glyphTag = glyphTagClass.getMethod("getGlyphTag", String.class)
                    .invoke(null, glyphId);

            // A null result from getGlyphTag falls through to the empty return.
            if (glyphTag != null) {
                String text = glyphTag.toString();
                return Optional.of(text);
            }
        } catch (Exception ignored) {
            // Nexo API недоступен или изменился
        }
        return Optional.empty();
    }

    @Override
    public CustomItemProvider activeProvider() {
        return CustomItemProvider.NEXO;
    }
}
