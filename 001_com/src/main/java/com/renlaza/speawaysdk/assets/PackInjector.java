/*
 * Puts the plugin's on-disk assets into the pack the run is building: the background and screen
 * PNGs as minecraft:<ns>/<id>.png textures, a minecraft:default font whose bitmap providers map
 * the manifest's codepoints onto them, and the item PNGs as renlaza:<ns>/items/<id>. The jar's
 * copies of these files were filtered out before (AssetBootstrap), so these win. Screens and
 * items without a PNG are skipped here and reported by PackTextureValidator. Last, textures the
 * bundled Nexo item file names outside block/ and item/ are added to the blocks atlas.
 */
package com.renlaza.speawaysdk.assets;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renlaza.speawaysdk.resourcepack.impl.DefaultResourcePackBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/** Adds the plugin's on-disk assets to the pack builder. */
final class PackInjector {

    static final String DEFAULT_FONT = "assets/minecraft/font/default.json";

    private PackInjector() {
    }

    static String itemTexturePath(String namespace, String id) {
        return "assets/renlaza/textures/" + namespace + "/items/" + id + ".png";
    }

    static void inject(JavaPlugin plugin, AssetManifest manifest, DefaultResourcePackBuilder builder,
                       AssetPipelinePlan plan, boolean verbose) throws IOException {
        if (!plan.runPackInjector()) {
            return;
        }
        Logger log = plugin.getLogger();
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);
        Path assetsDir = AssetFolder.assetsDir(plugin);
        String textures = "assets/minecraft/textures/" + namespace + "/";
        JsonArray providers = new JsonArray();
        int injected = 0;

        AssetManifest.Background background = manifest.getBackground();
        if (plan.gizmoReady()) {
            builder.addFile(textures + "background.png", Files.readAllBytes(assetsDir.resolve("background.png")));
            providers.add(bitmap(namespace, "background", background.height(), background.vertical(), background.codepoint()));
            injected++;
        }
        if (plan.injectScreens()) {
            for (AssetManifest.ScreenAsset screen : manifest.getScreens()) {
                Path png = AssetPipelinePlan.screenPng(assetsDir, screen.id());
                if (Files.isRegularFile(png)) {
                    builder.addFile(textures + screen.id() + ".png", Files.readAllBytes(png));
                    providers.add(bitmap(namespace, screen.id(), screen.height(), screen.vertical(), screen.codepoint()));
                    injected++;
                }
            }
        }
        if (plan.injectDefaultFontJson()) {
            JsonObject font = new JsonObject();
            font.add("providers", providers);
            builder.addFile(DEFAULT_FONT, font.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (plan.injectConventionItems()) {
            for (AssetManifest.ItemAsset item : manifest.getItems()) {
                Path png = AssetPipelinePlan.itemPng(assetsDir, item.id());
                if (Files.isRegularFile(png)) {
                    builder.addFile(itemTexturePath(namespace, item.id()), Files.readAllBytes(png));
                    injected++;
                }
            }
        }
        AtlasSupplement.apply(builder, log, bundledNexoTextureIds(plugin, namespace));
        AssetLog.info(log, verbose, "[Assets] Injected " + injected + " on-disk asset file(s) from " + assetsDir);
    }

    private static JsonObject bitmap(String namespace, String texture, int height,
                                     AssetManifest.Vertical vertical, char codepoint) {
        int exportHeight = ConventionExportValues.exportHeight(height);
        JsonObject provider = new JsonObject();
        provider.addProperty("type", "bitmap");
        provider.addProperty("file", "minecraft:" + namespace + "/" + texture + ".png");
        provider.addProperty("ascent", ConventionExportValues.exportAscent(vertical, exportHeight));
        provider.addProperty("height", exportHeight);
        JsonArray chars = new JsonArray();
        chars.add(String.valueOf(codepoint));
        provider.add("chars", chars);
        return provider;
    }

    private static List<String> bundledNexoTextureIds(JavaPlugin plugin, String namespace) throws IOException {
        try (InputStream in = plugin.getResource(BundledNexoYamlPublisher.bundledResourcePath(namespace))) {
            return in == null ? List.of() : AtlasSupplement.nexoTextureIds(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
