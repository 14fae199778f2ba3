/*
 * Immutable glyph entry that renders itself as MiniMessage font markup; its placeholder list is
 * never null.
 */
package com.renlaza.speawaysdk.velocity.bridge;

import java.util.List;

/** One glyph, as a backend server lists it. */
public record BridgeGlyph(String id, String font, String chars, List<String> placeholders) {

    public BridgeGlyph {
        // List.copyOf makes the list unmodifiable and throws if any placeholder is null.
        placeholders = placeholders == null ? List.of() : List.copyOf(placeholders);
    }

    /** The MiniMessage markup that renders this glyph. */
    public String miniMessage() {
        return "<font:" + font + ">" + chars + "</font>";
    }
}
