/*
 * Binds a color scheme file through ConfigLib: one colors section mapping palette names to hex
 * strings. It uses ConfigLib and the JDK only, so it also works on the proxy. The consumer loads
 * it and hands it to Palette.install; names it leaves out keep the palette defaults.
 */
package com.renlaza.speawaysdk.lang;

import de.exlll.configlib.Configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/** A scheme file: {@code colors: {primary: '#…', brand-from: '#…', …}}. */
@Configuration
public class ColorSchemeConfig {

    /** Palette overrides by name; empty by default, which keeps every default color. */
    private Map<String, String> colors = new LinkedHashMap<>();

    /** The overrides by palette name. */
    public Map<String, String> getColors() {
        return colors;
    }
}
