/*
 * Checks the MiniMessage lines LicenseCard builds for the startup card, and its version
 * comparison. Buyer text is escaped so tags in it are not parsed, and every row has the visible
 * width of the first. A DEV card shows v? for a null version and leaves the buyer out. updateLine
 * returns null unless the latest version is strictly newer than the running one.
 */
package com.renlaza.speawaysdk.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class LicenseCardTest {

    @Test
    void activeCardEscapesBuyerAndPadsEveryRowToOneWidth() {
        List<String> card = LicenseCard.lines("Skyblock", "1.2.0", "release", "<red>Bob", LicenseCard.State.ACTIVE);

        assertTrue(card.stream().anyMatch(l -> l.contains("<primary>\\<red>Bob</primary>")));
        assertTrue(card.stream().anyMatch(l -> l.contains("License activated")));
        assertTrue(card.get(1).contains("RELEASE") || card.get(2).contains("RELEASE"));
        int width = LicenseCard.visible(card.get(0));
        card.forEach(l -> assertEquals(width, LicenseCard.visible(l), l));
    }

    @Test
    void devCardSaysTheLicenceIsNotChecked() {
        List<String> card = LicenseCard.lines("Skyblock", null, "release", "Bob", LicenseCard.State.DEV);

        assertTrue(card.stream().anyMatch(l -> l.contains("v?") && l.contains("DEV")));
        assertTrue(card.stream().anyMatch(l -> l.contains("Dev build")));
        assertFalse(card.stream().anyMatch(l -> l.contains("Bob")));
    }

    @Test
    void updateLineOnlyForAStrictlyNewerVersion() {
        // 1.10 is newer than 1.9, so the parts are compared as numbers rather than as text.
        assertTrue(LicenseCard.isNewer("1.10", "1.9"));
        // A leading v and a dash suffix are accepted: 2.0.1-beta counts as newer than 2.0, while
        // 1.2 and 1.2.0 count as equal.
        assertTrue(LicenseCard.isNewer("v2.0.1-beta", "2.0"));
        assertFalse(LicenseCard.isNewer("1.2", "1.2.0"));
        assertFalse(LicenseCard.isNewer(null, "1.0"));
        assertNull(LicenseCard.updateLine("Skyblock", "1.1", "1.0"));
        assertTrue(LicenseCard.updateLine("Skyblock", "1.0", "1.1").contains("1.1 is available; this server runs 1.0"));
    }
}
