/*
 * Decides once per run which parts of the pipeline have work, from the manifest, the files in the
 * plugin's assets folder and the plugin's bundled Nexo item file. The injector runs only when one
 * of background, screens or items has a PNG on disk to put into the pack. Items reach Nexo either
 * from the bundled nexo/<ns>.yml or from the manifest, never both, so the shared items file is
 * written once per run. An empty manifest and assets folder give a plan with nothing to do.
 */
package com.renlaza.speawaysdk.assets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * Which steps of one asset run have work.
 *
 * @param runPackInjector       the injector adds on-disk files to the pack
 * @param injectDefaultFontJson the injector writes {@code assets/minecraft/font/default.json}
 * @param gizmoReady            the manifest has a background and {@code assets/background.png} exists
 * @param injectScreens         the manifest has screens and at least one {@code assets/screens/<id>.png}
 * @param injectConventionItems the manifest has items and at least one {@code assets/items/<id>.png}
 * @param bundledNexoItems      the jar bundles {@code nexo/<ns>.yml}
 * @param exportConventionItems manifest items are exported (no bundled Nexo item file)
 * @param exportScreenGlyphs    the manifest has screens to export as glyphs
 */
record AssetPipelinePlan(
        boolean runPackInjector,
        boolean injectDefaultFontJson,
        boolean gizmoReady,
        boolean injectScreens,
        boolean injectConventionItems,
        boolean bundledNexoItems,
        boolean exportConventionItems,
        boolean exportScreenGlyphs
) {

    static AssetPipelinePlan resolve(Plugin plugin, AssetManifest manifest, Path assetsDir) {
        boolean gizmoReady = manifest.getBackground() != null
                && Files.isRegularFile(assetsDir.resolve("background.png"));
        boolean injectScreens = manifest.getScreens().stream()
                .anyMatch(s -> Files.isRegularFile(screenPng(assetsDir, s.id())));
        boolean injectItems = manifest.getItems().stream()
                .anyMatch(i -> Files.isRegularFile(itemPng(assetsDir, i.id())));
        boolean bundled = hasResource(plugin,
                BundledNexoYamlPublisher.bundledResourcePath(plugin.getName().toLowerCase(Locale.ROOT)));
        return new AssetPipelinePlan(
                gizmoReady || injectScreens || injectItems,
                gizmoReady || injectScreens,
                gizmoReady,
                injectScreens,
                injectItems,
                bundled,
                !bundled && !manifest.getItems().isEmpty(),
                !manifest.getScreens().isEmpty());
    }

    static Path screenPng(Path assetsDir, String id) {
        return assetsDir.resolve("screens").resolve(id + ".png");
    }

    static Path itemPng(Path assetsDir, String id) {
        return assetsDir.resolve("items").resolve(id + ".png");
    }

    private static boolean hasResource(Plugin plugin, String name) {
        try (InputStream in = plugin.getResource(name)) {
            return in != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
