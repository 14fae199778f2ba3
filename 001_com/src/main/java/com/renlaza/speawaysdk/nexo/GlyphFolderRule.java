/*
 * How the convention publishers turn a jar folder of PNGs into glyphs: the output file, the jar
 * folder, the optional font base, and where the textures sit. Each PNG stem becomes the texture
 * <textureNamespace>:<texturePathPrefix>/<stem>, which ItemsAdder reads as
 * contents/<textureNamespace>/textures/<texturePathPrefix>/<stem>.png. Every glyph gets the default
 * ascent and height.
 */
package com.renlaza.speawaysdk.nexo;

/**
 * A rule for publishing the PNGs of one jar folder as glyphs.
 *
 * @param outputYamlFileName file written in Nexo's {@code glyphs/renlaza} folder
 * @param jarResourcePrefix  jar folder whose PNGs become glyphs
 * @param fontBase           background glyph and space advances
 * @param textureNamespace   namespace of the textures (ItemsAdder contents folder)
 * @param texturePathPrefix  folder of the textures inside that namespace
 * @param defaultAscent      ascent of every glyph
 * @param defaultHeight      height of every glyph
 */
public record GlyphFolderRule(
        String outputYamlFileName,
        String jarResourcePrefix,
        FontBaseConfig fontBase,
        String textureNamespace,
        String texturePathPrefix,
        int defaultAscent,
        int defaultHeight
) {

    /** {@code <textureNamespace>:<texturePathPrefix>/<stem>}. */
    public String textureIdForStem(String stem) {
        return textureNamespace + ":" + texturePathPrefix + "/" + stem;
    }
}
