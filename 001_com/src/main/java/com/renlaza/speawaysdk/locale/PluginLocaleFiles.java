/*
 * Copies a locale file bundled in a plugin jar, under locale/<folder>/<file>, to a path on disk.
 * PluginMessagesMerger uses it when the active file does not exist yet. Parent folders are made;
 * a missing resource logs a warning and writes nothing.
 */
package com.renlaza.speawaysdk.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/** Access to the locale files bundled in a plugin jar. */
public final class PluginLocaleFiles {

    private PluginLocaleFiles() {}

    /** Copies the jar resource {@code locale/<localeFolder>/<fileName>} to {@code target}. */
    public static void copyBundledLocaleResource(@NotNull JavaPlugin plugin, @NotNull String localeFolder, @NotNull String fileName, @NotNull Path target) throws IOException {
        String resourcePath = "locale/" + localeFolder + "/" + fileName;
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                plugin.getLogger().warning("Missing bundled locale: " + resourcePath);
                return;
            }
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
