// Nexo stand-in (not the real plug-in): the main class of a plug-in named Nexo, with the font manager that lists its glyphs.
package com.nexomc.nexo;

import com.nexomc.nexo.fonts.FontManager;
import org.bukkit.plugin.java.JavaPlugin;

public class NexoPlugin extends JavaPlugin {
    private static volatile NexoPlugin instance;
    private final FontManager fontManager = new FontManager();

    /** The enabled plug-in, or null. */
    public static NexoPlugin instance() {
        return instance;
    }

    public FontManager fontManager() {
        return fontManager;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
