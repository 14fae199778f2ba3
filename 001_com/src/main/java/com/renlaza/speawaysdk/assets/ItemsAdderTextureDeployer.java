/*
 * Runs only when the ItemsAdder API class loads and the manifest has screens. It then copies each
 * screens/<id>.png from the plugin's asset folder into the ItemsAdder contents "renlaza" namespace
 * under textures/<lowercased plugin>/screens/, the same layout as the path ItemsAdderExporter
 * writes for each screen.
 */
package com.renlaza.speawaysdk.assets;

import com.renlaza.speawaysdk.itemsadder.ItemsAdderWorkspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Copies convention screen PNGs from the plugin's asset folder into ItemsAdder {@code contents/<namespace>/textures/}.
 */
final class ItemsAdderTextureDeployer {

    private ItemsAdderTextureDeployer() {
    }

    static void deployScreenTextures(Plugin plugin, AssetManifest manifest) {
        if (!ItemsAdderExporter.itemsAdderPresent()) {
            return;
        }
        if (manifest.getScreens().isEmpty()) {
            return;
        }
        String pluginName = plugin.getName().toLowerCase(Locale.ROOT);
        Path sourceRoot = AssetFolder.assetsDir(plugin);
        // The namespace is hard-coded and must match the NAMESPACE used in ItemsAdderExporter's
        // font_images paths.
        Path targetRoot = ItemsAdderWorkspace.contentsNamespace(plugin.getServer().getPluginsFolder().toPath(),
                        "renlaza")
                .resolve("textures")
                .resolve(pluginName)
                .resolve("screens");
        Logger logger = plugin.getLogger();
        try {
            Files.createDirectories(targetRoot);
            for (AssetManifest.ScreenAsset screen : manifest.getScreens()) {
                Path source = sourceRoot.resolve("screens").resolve(screen.id() + ".png");
                // Screens without a PNG are skipped silently, and their font_images entry points
                // at a missing file.
                if (!Files.isRegularFile(source)) {
                    continue;
                }
                Path target = targetRoot.resolve(screen.id() + ".png");
                // Always overwrites, so unlike the Nexo writers it updates the file's modification
                // time even when the bytes are identical.
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                logger.fine("[Assets] ItemsAdder screen texture: " + target);
            }
        } catch (IOException e) {
            // One failed copy ends the loop, so later screens are not deployed.
            logger.log(Level.WARNING, "[Assets] Failed to deploy ItemsAdder screen textures", e);
        }
    }
}
