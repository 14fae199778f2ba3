/*
 * Checks Palette's MiniMessage tags and its color scheme, installed from a map or from a loaded
 * ColorSchemeConfig. Tags resolve to the installed hex values, both through Palette.mini() and
 * through MiniMessage with Palette.tags(). Keys match without regard to case, a blank value keeps
 * the default, and a null map brings the defaults back.
 */
package com.renlaza.speawaysdk.lang;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.config.ConfigFile;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaletteTest {
    @Test
    void parsesPaletteTagsAndClosesBrand() {
        Component c = Palette.mini().deserialize("<primary>a</primary> <brand>B</brand> c");
        assertEquals("a B c", PlainTextComponentSerializer.plainText().serialize(c));
        // The first child has the primary color and the last child is plain " c" with no color, so
        // the brand tag does not carry past its closing tag.
        assertEquals(TextColor.fromHexString("#a8c8ff"), c.children().getFirst().color());
        assertEquals(Component.text(" c"), c.children().getLast());
        // With an explicit color on brand, the serialized JSON shows the last letter B as its own
        // white text component.
        String stop = GsonComponentSerializer.gson().serialize(Palette.mini().deserialize("<brand:#ffffff>AB</brand>"));
        assertTrue(stop.contains("{\"color\":\"white\",\"text\":\"B\"}"), stop);
    }

    @Test
    void installsSchemes(@TempDir Path dir) {
        Palette.install(Map.of("Primary", "#010203", "accent", " "));
        assertEquals("#ffca3e", Palette.hex("accent"));
        assertEquals(TextColor.fromHexString("#010203"), Palette.mini().deserialize("<primary>x").color());
        assertEquals(TextColor.fromHexString("#010203"), MiniMessage.miniMessage().deserialize("<primary>x", Palette.tags()).color());
        Palette.install(ConfigFile.builder(ColorSchemeConfig.class, dir.resolve("colors.yml"))
                .bundled(() -> new ByteArrayInputStream("colors:\n  Brand-From: '#0a0b0c'\n".getBytes())).build().load());
        assertEquals("#0a0b0c", Palette.hex("Brand-From"));
        // An install replaces the whole scheme: the primary color #010203 set by the map install
        // is back to its default after the config install.
        assertEquals("#a8c8ff", Palette.hex("primary"));
        Palette.install((Map<String, String>) null);
        assertEquals("#a8c8ff", Palette.colors().get("brand-from"));
    }
}
