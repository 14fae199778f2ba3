/*
 * Checks CanvasFonts' pixel measuring and fitting: width() adds up character widths changed by two
 * flags, wrap() folds accents and breaks text into lines within a width and line count, and
 * ellipsize() trims text to fit before a ".." suffix.
 */
package com.renlaza.speawaysdk.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class CanvasFontsTest {

    @Test
    void widthScalesWithSizeAndBold() {
        // "a" is 6 with both flags off; the third flag makes it 11, and with the second flag "a "
        // is 7 plus 5 for the space.
        assertEquals(6, CanvasFonts.width("a", false, false));
        assertEquals(11, CanvasFonts.width("a", false, true));
        assertEquals(7 + 5, CanvasFonts.width("a ", true, false));
    }

    @Test
    void wrapFoldsSplitsLongWordsAndEllipsizesTheLastLine() {
        // é is folded to e, and "cafe au" fits within 42.
        assertEquals(List.of("cafe au", "lait"), CanvasFonts.wrap("café au lait", 42, 3));
        // A word wider than the line is split: five a's fill 30, and two spill onto the next line.
        assertEquals(List.of("aaaaa", "aa"), CanvasFonts.wrap("aaaaaaa", 30, 3));
        // With two lines allowed, "three" cannot fit, so ".." is added to the last line.
        assertEquals(List.of("one", "two .."), CanvasFonts.wrap("one two three", 24, 2));
    }

    @Test
    void ellipsizeKeepsWhatFitsBeforeTheSuffix() {
        assertEquals("abcdef", CanvasFonts.ellipsize("abcdef", 36, false, false));
        // "ab.." fits within 20, but "abc.." would not.
        assertEquals("ab..", CanvasFonts.ellipsize("abcdef", 20, false, false));
        // Only the suffix is returned when no character fits before it.
        assertEquals("..", CanvasFonts.ellipsize("abcdef", 3, false, false));
    }
}
