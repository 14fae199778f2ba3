// Nexo stand-in (not the real plug-in): the glyphs Nexo has loaded.
package com.nexomc.nexo.fonts;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FontManager {
    private final List<Glyph> glyphs = new CopyOnWriteArrayList<>();

    public Collection<Glyph> glyphs() {
        return List.copyOf(glyphs);
    }

    /** Stand-in glue: drops the glyphs before a reload reads them again. */
    public void clear() {
        glyphs.clear();
    }

    /** Stand-in glue: a glyph that Nexo would have read from its configuration. */
    public void add(Glyph glyph) {
        glyphs.add(glyph);
    }
}
