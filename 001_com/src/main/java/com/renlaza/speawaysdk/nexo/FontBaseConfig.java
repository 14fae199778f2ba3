/*
 * The font base of the convention glyph publishers: one background glyph in minecraft:default and
 * the space characters U+F801..U+F803 that move the text back by 1, 2 and 4 pixels. The advances go
 * to a JSON file in the shape of a font's providers list, to be merged into default.json.
 */
package com.renlaza.speawaysdk.nexo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Background glyph and space advances of the convention fonts.
 *
 * @param enabled                 whether the background and the advances are written
 * @param backgroundTextureKey    texture of the background glyph
 * @param backgroundAscent        its ascent
 * @param backgroundHeight        its height
 * @param backgroundCharCodePoint its character
 */
public record FontBaseConfig(
        boolean enabled,
        String backgroundTextureKey,
        int backgroundAscent,
        int backgroundHeight,
        int backgroundCharCodePoint
) {

    /** Writes {@code {"providers":[{"type":"space","advances":{...}}]}}, creating the folder. */
    public void writeSpaceAdvancesJson(Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, "{\"providers\":[{\"type\":\"space\",\"advances\":"
                + "{\"\\uf801\":-1,\"\\uf802\":-2,\"\\uf803\":-4}}]}\n", StandardCharsets.UTF_8);
    }
}
