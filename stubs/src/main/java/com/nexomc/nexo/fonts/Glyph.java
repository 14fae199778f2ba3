// Nexo stand-in (not the real plug-in): one glyph, its font and characters and the placeholders that insert it.
package com.nexomc.nexo.fonts;

import java.util.List;
import net.kyori.adventure.key.Key;

public final class Glyph {
    private final String id;
    private final Key font;
    private final String chars;
    private final List<String> placeholders;

    public Glyph(String id, Key font, String chars, List<String> placeholders) {
        this.id = id;
        this.font = font;
        this.chars = chars;
        this.placeholders = List.copyOf(placeholders);
    }

    public String getId() {
        return id;
    }

    public Key getFont() {
        return font;
    }

    public String getFormattedUnicodes() {
        return chars;
    }

    public List<String> getPlaceholders() {
        return placeholders;
    }
}
