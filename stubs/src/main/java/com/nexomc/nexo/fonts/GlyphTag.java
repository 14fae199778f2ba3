// Nexo stand-in (not the real plug-in): the tag that inserts a loaded glyph into text.
package com.nexomc.nexo.fonts;

import com.nexomc.nexo.NexoPlugin;

public final class GlyphTag {
    private final String text;

    private GlyphTag(String text) {
        this.text = text;
    }

    /** The tag of the loaded glyph with that id; null when unknown or Nexo is not enabled. */
    public static Object getGlyphTag(String id) {
        NexoPlugin nexo = NexoPlugin.instance();
        if (nexo == null) return null;
        for (Glyph g : nexo.fontManager().glyphs()) {
            if (g.getId().equals(id)) return new GlyphTag(g.getFormattedUnicodes());
        }
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
