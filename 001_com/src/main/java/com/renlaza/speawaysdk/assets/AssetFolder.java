/*
 * The plugin's on-disk asset folder, <data folder>/assets. It holds the files the pack injector
 * reads: background.png, screens/<id>.png and items/<id>.png.
 */
package com.renlaza.speawaysdk.assets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.Plugin;

/** The plugin's {@code assets} folder. */
final class AssetFolder {

    private AssetFolder() {
    }

    /** Creates the folder (and the data folder) when missing. */
    static void prepare(Plugin plugin) throws IOException {
        Files.createDirectories(assetsDir(plugin));
    }

    static Path assetsDir(Plugin plugin) {
        return plugin.getDataFolder().toPath().resolve("assets");
    }
}
