/*
 * The plugin's asset manifest, <data folder>/assets.yml: an optional GUI background, the screens
 * and the items the pipeline puts into the pack and exports to Nexo / ItemsAdder. A missing file
 * is written as an empty manifest (nothing to inject or export). Font codepoints are given by
 * position: the background is U+F800 and the screens follow from U+F801 in list order, up to
 * U+F8FF. Glyphs that plugins publish on their own get codepoints from allocateGlyphCodepoint,
 * which hands out U+E000..U+F7FF, clear of those, and records each (plugin, id) pair in the SDK's
 * glyph-registry.yml so a pair keeps its codepoint and no codepoint is given twice.
 */
package com.renlaza.speawaysdk.assets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Loaded {@code assets.yml}: background, screens and items of one plugin.
 */
final class AssetManifest {

    static final String FILE_NAME = "assets.yml";
    static final char BACKGROUND_CODEPOINT = '\uF800';
    static final char FIRST_SCREEN_CODEPOINT = '\uF801';
    static final char LAST_SCREEN_CODEPOINT = '\uF8FF';
    private static final char FIRST_GLYPH_CODEPOINT = '\uE000';
    private static final char LAST_GLYPH_CODEPOINT = '\uF7FF';
    /** Ids become file names and resource paths, so they keep to resource-path characters. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+");

    private static final String DEFAULT_MANIFEST = """
            # Assets of this plugin, built into its resource pack. PNG files go in the assets folder
            # beside this file: background.png, screens/<id>.png, items/<id>.png.
            # background: { height: 256, vertical: center }
            # screens:
            #   - { id: shop, height: 128, vertical: top }
            # items:
            #   - { id: ruby, display-name: Ruby, material: PAPER, lore: [], model: item/generated,
            #       attack-damage: 7.0, attack-speed: 1.6 }
            screens: []
            items: []
            """;

    /** Where a glyph sits against the text line. */
    enum Vertical { TOP, CENTER, BOTTOM }

    record Background(int height, Vertical vertical, char codepoint) {
    }

    record ScreenAsset(String id, int height, Vertical vertical, char codepoint) {
    }

    record ItemAsset(String id, String displayName, String material, List<String> lore, String model,
                     Double attackDamage, Double attackSpeed) {
    }

    private final Background background;
    private final List<ScreenAsset> screens;
    private final List<ItemAsset> items;
    private Path packZip;
    private String packSha1;

    private AssetManifest(Background background, List<ScreenAsset> screens, List<ItemAsset> items) {
        this.background = background;
        this.screens = screens;
        this.items = items;
    }

    /**
     * Reads {@code <data>/assets.yml}, writing an empty manifest first when it is absent.
     *
     * @throws IllegalStateException when the file is not a manifest (bad YAML or value types)
     */
    static AssetManifest loadOrGenerate(JavaPlugin plugin) throws IOException {
        Path file = plugin.getDataFolder().toPath().resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, DEFAULT_MANIFEST, StandardCharsets.UTF_8);
        }
        try {
            return parse(new Yaml().load(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (YAMLException | ClassCastException | IllegalArgumentException e) {
            throw new IllegalStateException("Invalid " + file + ": " + e.getMessage(), e);
        }
    }

    private static AssetManifest parse(Object root) {
        Map<?, ?> map = root == null ? Map.of() : (Map<?, ?>) root;
        Background background = null;
        if (map.get("background") != null) {
            Map<?, ?> b = (Map<?, ?>) map.get("background");
            background = new Background(number(b, "height", 256).intValue(), vertical(b), BACKGROUND_CODEPOINT);
        }
        List<ScreenAsset> screens = new ArrayList<>();
        for (Object o : list(map, "screens")) {
            Map<?, ?> s = (Map<?, ?>) o;
            screens.add(new ScreenAsset(string(s, "id", null), number(s, "height", 256).intValue(), vertical(s),
                    (char) (FIRST_SCREEN_CODEPOINT + screens.size())));
        }
        List<ItemAsset> items = new ArrayList<>();
        for (Object o : list(map, "items")) {
            Map<?, ?> i = (Map<?, ?>) o;
            String id = string(i, "id", null);
            List<String> lore = new ArrayList<>();
            for (Object line : list(i, "lore")) {
                lore.add(String.valueOf(line));
            }
            items.add(new ItemAsset(id, string(i, "display-name", id), string(i, "material", "PAPER"), List.copyOf(lore),
                    string(i, "model", "item/generated"), optionalDouble(i, "attack-damage"),
                    optionalDouble(i, "attack-speed")));
        }
        return new AssetManifest(background, List.copyOf(screens), List.copyOf(items));
    }

    private static List<?> list(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? List.of() : (List<?>) value;
    }

    private static String string(Map<?, ?> map, String key, String def) {
        Object value = map.get(key);
        return value == null ? def : String.valueOf(value);
    }

    private static Number number(Map<?, ?> map, String key, int def) {
        Object value = map.get(key);
        return value == null ? def : (Number) value;
    }

    private static Double optionalDouble(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : ((Number) value).doubleValue();
    }

    private static Vertical vertical(Map<?, ?> map) {
        return Vertical.valueOf(string(map, "vertical", "center").toUpperCase(Locale.ROOT));
    }

    /**
     * Checks the rules the pack and the exports rely on.
     *
     * @throws IllegalStateException naming the first broken rule
     */
    void validate() {
        if (background != null && background.height() < 1) {
            throw new IllegalStateException("assets.yml: background height must be at least 1");
        }
        if (screens.size() > LAST_SCREEN_CODEPOINT - FIRST_SCREEN_CODEPOINT + 1) {
            throw new IllegalStateException("assets.yml: at most "
                    + (LAST_SCREEN_CODEPOINT - FIRST_SCREEN_CODEPOINT + 1) + " screens");
        }
        Set<String> ids = new HashSet<>();
        for (ScreenAsset screen : screens) {
            checkId("screen", screen.id(), ids);
            if (screen.height() < 1) {
                throw new IllegalStateException("assets.yml: screen '" + screen.id() + "' height must be at least 1");
            }
        }
        ids.clear();
        for (ItemAsset item : items) {
            checkId("item", item.id(), ids);
            if (item.material().isBlank()) {
                throw new IllegalStateException("assets.yml: item '" + item.id() + "' has no material");
            }
        }
    }

    private static void checkId(String kind, String id, Set<String> seen) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new IllegalStateException("assets.yml: " + kind + " id '" + id + "' must match " + ID.pattern());
        }
        if (!seen.add(id)) {
            throw new IllegalStateException("assets.yml: duplicate " + kind + " id '" + id + "'");
        }
    }

    /** Records the built pack and its SHA-1. */
    void attachPack(Path zip, String sha1) {
        this.packZip = zip;
        this.packSha1 = sha1;
    }

    /** The GUI background, or null when the manifest has none. */
    Background getBackground() {
        return background;
    }

    List<ScreenAsset> getScreens() {
        return screens;
    }

    List<ItemAsset> getItems() {
        return items;
    }

    /**
     * The codepoint of the plugin's glyph {@code id}: the one recorded for the pair, else the first
     * free one of U+E000..U+F7FF, recorded at once in {@code plugins/RenlazaSDK/glyph-registry.yml}.
     *
     * @throws IllegalStateException when every codepoint of the range is taken
     */
    static synchronized char allocateGlyphCodepoint(Plugin plugin, String id) {
        Path registry = plugin.getServer().getPluginsFolder().toPath().resolve("RenlazaSDK").resolve("glyph-registry.yml");
        String key = plugin.getName() + ":" + id;
        try {
            Map<String, Integer> known = new LinkedHashMap<>();
            if (Files.isRegularFile(registry)) {
                Object data = new Yaml().load(Files.readString(registry, StandardCharsets.UTF_8));
                if (data instanceof Map<?, ?> map) {
                    map.forEach((k, v) -> known.put(String.valueOf(k), ((Number) v).intValue()));
                }
            }
            Integer existing = known.get(key);
            if (existing != null) {
                return (char) existing.intValue();
            }
            Set<Integer> taken = new HashSet<>(known.values());
            for (int c = FIRST_GLYPH_CODEPOINT; c <= LAST_GLYPH_CODEPOINT; c++) {
                if (!taken.contains(c)) {
                    known.put(key, c);
                    Files.createDirectories(registry.getParent());
                    Files.writeString(registry, "# Glyph codepoints handed out by RenlazaSDK (<plugin>:<id>: codepoint); never reused.\n"
                            + new Yaml().dump(known), StandardCharsets.UTF_8);
                    return (char) c;
                }
            }
            throw new IllegalStateException("No free glyph codepoint left for " + key);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot update " + registry, e);
        }
    }
}
