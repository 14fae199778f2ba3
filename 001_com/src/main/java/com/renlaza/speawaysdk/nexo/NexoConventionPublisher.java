/*
 * Generates Nexo glyph or item config YAML from the PNG files found under a jar resource prefix.
 * For each call, JarPngScanner lists the PNG stems and the YAML is built by plain string appends.
 * The result is written into the matching NexoWorkspace directory under the server's plugins
 * folder. Only after a successful write can a console reload be scheduled for the next tick. The
 * returned record also reports whether a plugin named Nexo is registered, but files are written
 * either way.
 */
package com.renlaza.speawaysdk.nexo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Builds Nexo glyph/item YAML from jar PNGs.
 * After rewriting files, optionally dispatches {@code nexo reload all} on the next server tick.
 */
@Deprecated
public final class NexoConventionPublisher {
    /**
     * Used only for fine-level success messages; warnings go to the calling plugin's logger.
     */
    private static final Logger LOGGER = Logger.getLogger(NexoConventionPublisher.class.getName());

    private NexoConventionPublisher() {}

    /**
     * A null options value behaves like defaults(): no reload.
     */
    public record PublishOptions(boolean reloadNexo) {
        public static PublishOptions defaults() {
            return new PublishOptions(false);
        }

        public static PublishOptions withReload() {
            return new PublishOptions(true);
        }
    }

    /**
     * entryCount is the number of scanned stems even when the write failed; writeOk is false only
     * after an IOException.
     */
    public record PublishResult(Path outputFile, int entryCount, boolean writeOk, boolean nexoPluginPresent) {}

    /**
     * When the font base is enabled, a space-advances JSON file is written next to the YAML. An
     * IOException from either write returns writeOk false and skips the reload.
     */
    public static PublishResult publishGlyphs(Plugin plugin, GlyphFolderRule rule, PublishOptions opts) {
        Path pluginsFolder = plugin.getServer().getPluginsFolder().toPath();
        Path out = NexoWorkspace.glyphsRenlaza(pluginsFolder).resolve(rule.outputYamlFileName());
        List<String> stems = JarPngScanner.listPngStems(plugin, rule.jarResourcePrefix());
        String yaml = buildGlyphYaml(rule, stems);
        try {
            Files.createDirectories(out.getParent());
            Files.writeString(out, yaml, StandardCharsets.UTF_8);
            LOGGER.fine("Nexo glyphs written: " + out + " (" + stems.size() + " entries)");
            if (rule.fontBase().enabled()) {
                Path jsonOut = NexoWorkspace.glyphsRenlaza(pluginsFolder).resolve("welcomepro_space_advances.json");
                rule.fontBase().writeSpaceAdvancesJson(jsonOut);
                plugin.getLogger().fine("WelcomePro Nexo font: space advances written to " + jsonOut);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to write Nexo glyphs file: " + out, e);
            return new PublishResult(out, stems.size(), false, nexoPresent());
        }
        // Reload is requested only after the writes succeeded.
        if (opts != null && opts.reloadNexo()) {
            dispatchNexoReload(plugin);
        }
        return new PublishResult(out, stems.size(), true, nexoPresent());
    }

    /**
     * Same flow as publishGlyphs but with the items directory and no font-base JSON.
     */
    public static PublishResult publishItems(Plugin plugin, ItemFolderRule rule, PublishOptions opts) {
        Path pluginsFolder = plugin.getServer().getPluginsFolder().toPath();
        Path out = NexoWorkspace.itemsRenlaza(pluginsFolder).resolve(rule.outputYamlFileName());
        List<String> stems = JarPngScanner.listPngStems(plugin, rule.jarResourcePrefix());
        String yaml = buildItemYaml(rule, stems);
        try {
            Files.createDirectories(out.getParent());
            Files.writeString(out, yaml, StandardCharsets.UTF_8);
            LOGGER.fine("Nexo items written: " + out + " (" + stems.size() + " entries)");
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to write Nexo items file: " + out, e);
            return new PublishResult(out, stems.size(), false, nexoPresent());
        }
        if (opts != null && opts.reloadNexo()) {
            dispatchNexoReload(plugin);
        }
        return new PublishResult(out, stems.size(), true, nexoPresent());
    }

    /**
     * Optional header note and background entry first, then one entry per stem in scan order.
     * Every glyph gets the rule's default ascent and height.
     */
    private static String buildGlyphYaml(GlyphFolderRule rule, List<String> stems) {
        StringBuilder b = new StringBuilder();
        b.append("# Generated by RenlazaSDK (glyphs)\n");
        if (rule.fontBase().enabled()) {
            b.append("# Space advances (U+F801\u2013F803): merge welcomepro_space_advances.json into default.json providers[]\n");
        }
        appendFontBaseYaml(rule, b);
        for (String stem : stems) {
            String key = yamlKey(stem);
            b.append(key).append(":\n");
            b.append("  texture: ").append(rule.textureIdForStem(stem)).append('\n');
            b.append("  ascent: ").append(rule.defaultAscent()).append('\n');
            b.append("  height: ").append(rule.defaultHeight()).append('\n');
        }
        return b.toString();
    }

    /** Writes the background glyph entry in the {@code minecraft:default} font when the font base is enabled. */
    private static void appendFontBaseYaml(GlyphFolderRule rule, StringBuilder b) {
        // Nothing is written unless the font base is enabled; publishGlyphs uses the same flag to
        // decide on the JSON file.
        FontBaseConfig fb = rule.fontBase();
        if (!fb.enabled()) {
            return;
        }
        b.append("# WelcomePro: same background bitmap as resource-pack .../minecraft/font/default.json\n");
        b.append("welcomepro_background:\n");
        b.append("  texture: ").append(fb.backgroundTextureKey()).append('\n');
        b.append("  ascent: ").append(fb.backgroundAscent()).append('\n');
        b.append("  height: ").append(fb.backgroundHeight()).append('\n');
        b.append("  font: minecraft:default\n");
        b.append("  char: ");
        yamlDoubleQuotedCodePoint(b, fb.backgroundCharCodePoint());
        b.append('\n').append('\n');
    }

    /**
     * Writes the code point as a literal character between double quotes, escaping only a double
     * quote or backslash. Example: 0x41 gives "A" and 0x22 gives "\"". A supplementary code point
     * is appended as its surrogate pair without escaping.
     */
    private static void yamlDoubleQuotedCodePoint(StringBuilder b, int codePoint) {
        b.append('"');
        if (Character.charCount(codePoint) == 1) {
            char c = (char) codePoint;
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else {
                b.append(c);
            }
        } else {
            b.appendCodePoint(codePoint);
        }
        b.append('"');
    }

    /**
     * Each entry sets itemname to the raw stem and nests parent_model and textures under a
     * four-space-indented Pack block.
     */
    private static String buildItemYaml(ItemFolderRule rule, List<String> stems) {
        StringBuilder b = new StringBuilder();
        b.append("# Generated by RenlazaSDK (items)\n");
        for (String stem : stems) {
            String key = yamlKey(stem);
            b.append(key).append(":\n");
            b.append("  itemname: ").append(stem).append('\n');
            b.append("  material: ").append(rule.material()).append('\n');
            b.append("  Pack:\n");
            b.append("    parent_model: ").append(rule.parentModel()).append('\n');
            b.append("    textures: ").append(rule.textureIdForStem(stem)).append('\n');
        }
        return b.toString();
    }

    /**
     * Stems made only of letters, digits and underscores stay plain. Anything else is
     * single-quoted with inner quotes doubled: "my-icon" becomes 'my-icon' and "it's" becomes
     * 'it''s'. Character.isLetterOrDigit also accepts non-ASCII letters.
     */
    private static String yamlKey(String stem) {
        if (stem.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')) {
            return stem;
        }
        return "'" + stem.replace("'", "''") + "'";
    }

    private static boolean nexoPresent() {
        // Checks only that a plugin named "Nexo" is registered with the plugin manager.
        return Bukkit.getPluginManager().getPlugin("Nexo") != null;
    }

    /** Runs {@code nexo reload all} from the console one tick later. */
    private static void dispatchNexoReload(Plugin plugin) {
        // Scheduling can throw, for example when the plugin is not enabled; that is logged instead
        // of propagated, so publishing still returns its result.
        try {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    // Runs as the console sender, so no player permission check applies. Failures
                    // inside the task are logged rather than left to the scheduler.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "nexo reload all");
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Could not run nexo reload all", e);
                }
            }, 1L);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not schedule nexo reload", e);
        }
    }
}
