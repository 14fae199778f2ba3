/*
 * Height and ascent of a screen glyph as written to font JSON, Nexo glyph YAML and ItemsAdder
 * font_images. Minecraft rejects a bitmap whose ascent is above its height, so the ascent stays
 * between 0 and the height: at the height for a glyph hung from the top of the line, half of it
 * for a centred one, 0 for one standing on the baseline.
 */
package com.renlaza.speawaysdk.assets;

/** Exported glyph metrics. */
final class ConventionExportValues {

    private ConventionExportValues() {
    }

    /** The height written out: at least 1 pixel. */
    static int exportHeight(int height) {
        return Math.max(1, height);
    }

    static int exportAscent(AssetManifest.Vertical vertical, int height) {
        return switch (vertical) {
            case TOP -> height;
            case CENTER -> height / 2;
            case BOTTOM -> 0;
        };
    }
}
