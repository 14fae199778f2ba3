/*
 * Brings a user's active locale YAML file up to date with the copy bundled in the plugin jar. If
 * the active file does not exist, the bundled file is copied in and nothing else runs. Otherwise
 * both files are parsed with LOADER and the active keys are migrated from kebab-case to camelCase.
 * Missing keys are then filled from the bundled map, unedited texts are upgraded through
 * LocaleUpgrade, and the three caller-supplied path lists force or fill individual strings and
 * lists. The mutated active map is then written back with YAML.
 */
package com.renlaza.speawaysdk.locale;

import com.renlaza.speawaysdk.lang.LocaleUpgrade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/** Keeps an active locale file aligned with bundled defaults when new keys are added. */
public final class PluginMessagesMerger {
    /**
     * Needs at least one hyphenated segment and lowercase ASCII only: "join-message" matches,
     * while "join", "joinMessage" and "Join-message" do not, so camelCase keys are never touched.
     */
    private static final Pattern KEBAB_KEY = Pattern.compile("^[a-z][a-z0-9]*(-[a-z0-9]+)+$");
    @NotNull
    private static final Yaml YAML = createYaml();
    @NotNull
    private static final Yaml LOADER = createLoader();

    private PluginMessagesMerger() {}

    /**
     * Same as the full overload with no forced, blank or empty-list sync paths.
     */
    public static void mergeBundledIntoActive(@NotNull JavaPlugin plugin, @NotNull Path messagesDir, @NotNull String localeFolder, @NotNull String resourceFileName) throws IOException {
        mergeBundledIntoActive(plugin, messagesDir, localeFolder, resourceFileName, List.of());
    }

    /**
     * Forced string sync only; blank-string and empty-list sync lists are empty.
     */
    public static void mergeBundledIntoActive(@NotNull JavaPlugin plugin, @NotNull Path messagesDir, @NotNull String localeFolder, @NotNull String resourceFileName, @NotNull List<String> syncUserFacingStringKeys) throws IOException {
        mergeBundledIntoActive(plugin, messagesDir, localeFolder, resourceFileName, syncUserFacingStringKeys, List.of(), List.of());
    }

    /**
     * The active file is expected at messagesDir/resourceFileName.
     */
    public static void mergeBundledIntoActive(@NotNull JavaPlugin plugin, @NotNull Path messagesDir, @NotNull String localeFolder, @NotNull String resourceFileName, @NotNull List<String> syncUserFacingStringKeys, @NotNull List<String> syncBlankStringKeys, @NotNull List<String> syncEmptyLists) throws IOException {
        mergeBundledIntoActiveAt(plugin, messagesDir.resolve(resourceFileName), localeFolder, resourceFileName, syncUserFacingStringKeys, syncBlankStringKeys, syncEmptyLists);
    }

    /**
     * Steps run in a fixed order. Migration comes before the merge so that renamed keys already
     * count as present. Forced and conditional syncs come last so they win over both merge and
     * upgrade. A missing bundled resource only logs a warning, and a bundled root that is not a
     * map returns silently. Neither case rewrites the active file.
     */
    @SuppressWarnings("unchecked")
    public static void mergeBundledIntoActiveAt(@NotNull JavaPlugin plugin, @NotNull Path messagesFile, @NotNull String localeFolder, @NotNull String resourceFileName, @NotNull List<String> syncUserFacingStringKeys, @NotNull List<String> syncBlankStringKeys, @NotNull List<String> syncEmptyLists) throws IOException {
        if (!Files.isRegularFile(messagesFile)) {
            PluginLocaleFiles.copyBundledLocaleResource(plugin, localeFolder, resourceFileName, messagesFile);
            return;
        }
        String resourcePath = "locale/" + localeFolder + "/" + resourceFileName;
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                plugin.getLogger().warning("Missing bundled locale for merge: " + resourcePath);
                return;
            }

            Object bundledLoaded = LOADER.load(in);
            if (!(bundledLoaded instanceof Map<?, ?>)) return;

            Map<String, Object> bundled = new LinkedHashMap<>((Map<String, Object>) bundledLoaded);
            // A file that is empty or has a non-map root yields an empty map, so every bundled key
            // is then copied in.
            Map<String, Object> active = loadMap(messagesFile);
            migrateKebabKeys(active);

            deepMergeMissing(active, bundled);
            upgradeUnedited(plugin, active, bundled, localeFolder, resourceFileName);

            syncStringsFromBundled(active, bundled, syncUserFacingStringKeys);
            syncStringsIfBlank(active, bundled, syncBlankStringKeys);
            syncListsIfEmpty(active, bundled, syncEmptyLists);

            // Always rewrites the file, even when no value changed.
            writeMap(messagesFile, active);
        }
    }

    /** Replaces texts the user never edited with this version's defaults, using the bundled previous snapshot. */
    @SuppressWarnings("unchecked")
    private static void upgradeUnedited(@NotNull JavaPlugin plugin, @NotNull Map<String, Object> active, @NotNull Map<String, Object> bundled, @NotNull String localeFolder, @NotNull String resourceFileName) throws IOException {
        // The previous-version snapshot is optional; without it, or with a non-map root, no text
        // is upgraded.
        String previousPath = LocaleUpgrade.previousResource(localeFolder, resourceFileName);
        try (InputStream in = plugin.getResource(previousPath)) {
            if (in == null) return;
            Object loaded = LOADER.load(in);
            if (!(loaded instanceof Map<?, ?>)) return;
            Map<String, Object> previous = (Map<String, Object>) loaded;
            int upgraded = LocaleUpgrade.upgradeUnedited(active, bundled, previous);
            if (upgraded > 0) plugin.getLogger().info("locale/" + localeFolder + "/" + resourceFileName + ": " + upgraded + " unedited text(s) updated to this version's defaults.");
        }
    }

    /**
     * Nested maps are migrated first, so the value copied under the new name is already converted.
     * The key set is snapshotted because the loop puts and removes entries. When the camelCase key
     * already exists, that value is kept and the kebab entry is dropped along with its value.
     * Example: {join-message: x} becomes {joinMessage: x}.
     */
    @SuppressWarnings("unchecked")
    private static void migrateKebabKeys(@NotNull Map<String, Object> active) {
        for (Object keyObj : List.copyOf(active.keySet())) {
            if (!(keyObj instanceof String key)) continue;
            Object value = active.get(key);
            if (value instanceof Map<?, ?>) migrateKebabKeys((Map<String, Object>) value);
            if (!KEBAB_KEY.matcher(key).matches()) continue;
            String camel = kebabToCamel(key);
            if (!camel.equals(key) && !active.containsKey(camel)) active.put(camel, deepCopy(value));
            active.remove(key);
        }
    }

    /**
     * Overwrites the active value at each dotted path, even if the user edited it, whenever the
     * bundled value there is a non-blank string; missing parent maps are created.
     */
    private static void syncStringsFromBundled(@NotNull Map<String, Object> active, @NotNull Map<String, Object> bundled, @NotNull List<String> paths) {
        for (String path : paths) {
            String bundledValue = getNestedString(bundled, path);
            if (bundledValue != null && !bundledValue.isBlank()) setNestedString(active, path, bundledValue);
        }
    }

    /**
     * Fills a path only when the active value is missing, is not a string, or is blank, and only
     * if the bundled value is a non-blank string.
     */
    private static void syncStringsIfBlank(@NotNull Map<String, Object> active, @NotNull Map<String, Object> bundled, @NotNull List<String> paths) {
        for (String path : paths) {
            String activeValue = getNestedString(active, path);
            if (activeValue != null && !activeValue.isBlank()) continue;
            String bundledValue = getNestedString(bundled, path);
            if (bundledValue != null && !bundledValue.isBlank()) setNestedString(active, path, bundledValue);
        }
    }

    /**
     * Fills a path only when the active value is missing, is not a list, or is empty; elements are
     * deep-copied so the active tree never shares objects with the bundled one.
     */
    private static void syncListsIfEmpty(@NotNull Map<String, Object> active, @NotNull Map<String, Object> bundled, @NotNull List<String> paths) {
        for (String path : paths) {
            List<?> activeValue = getNestedList(active, path);
            if (activeValue != null && !activeValue.isEmpty()) continue;
            List<?> bundledValue = getNestedList(bundled, path);
            if (bundledValue != null && !bundledValue.isEmpty()) setNestedList(active, path, bundledValue.stream().map(PluginMessagesMerger::deepCopy).toList());
        }
    }

    /**
     * The first segment is kept as is and each later segment gets an upper-cased first letter:
     * "join-message-text" becomes "joinMessageText". Empty segments from doubled hyphens are
     * skipped.
     */
    private static @NotNull String kebabToCamel(@NotNull String kebab) {
        String[] parts = kebab.split("-");
        StringBuilder camel = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            camel.append(parts[i].substring(0, 1).toUpperCase(Locale.ROOT));
            if (parts[i].length() > 1) camel.append(parts[i].substring(1));
        }
        return camel.toString();
    }

    /**
     * Only an empty active list facing a non-empty bundled list is replaced. Empty maps are not
     * replaced here but filled by the recursive merge. Scalars are never replaced.
     */
    private static boolean shouldReplaceEmptyCollection(@NotNull Object activeValue, @NotNull Object bundledValue) {
        if (activeValue instanceof List<?> active && bundledValue instanceof List<?> bundled) return active.isEmpty() && !bundled.isEmpty();
        return false;
    }

    /**
     * Adds keys that are absent in active, or whose value is null there, and recurses only when
     * both sides are maps. A type mismatch keeps the user's value. Example: active {a: {x: 1}} and
     * bundled {a: {x: 2, y: 3}, b: 4} give {a: {x: 1, y: 3}, b: 4}.
     */
    @SuppressWarnings("unchecked")
    private static void deepMergeMissing(@NotNull Map<String, Object> active, @NotNull Map<String, Object> bundled) {
        for (Map.Entry<String, Object> entry : bundled.entrySet()) {
            String key = entry.getKey();
            Object bundledValue = entry.getValue();
            Object activeValue = active.get(key);

            if (activeValue == null || shouldReplaceEmptyCollection(activeValue, bundledValue)) {
                active.put(key, deepCopy(bundledValue));
            } else if (bundledValue instanceof Map<?, ?> && activeValue instanceof Map<?, ?>) {
                deepMergeMissing((Map<String, Object>) activeValue, (Map<String, Object>) bundledValue);
            }
        }
    }

    /**
     * Walks a dot-separated path such as "menu.title" through nested maps. Returns null when an
     * intermediate value is not a map, a key is missing, or the final value is not a String. Keys
     * that contain dots cannot be addressed.
     */
    @SuppressWarnings("unchecked")
    private static String getNestedString(@NotNull Map<String, Object> root, @NotNull String path) {
        String[] parts = path.split("\\.");
        Object cursor = root;
        for (String part : parts) {
            if (!(cursor instanceof Map<?, ?>)) return null;
            cursor = ((Map<String, Object>) cursor).get(part);
        }
        return cursor instanceof String ? (String) cursor : null;
    }

    /**
     * Any intermediate value that is not a map is replaced by a new empty LinkedHashMap, so a
     * scalar or list sitting on the path is discarded.
     */
    @SuppressWarnings("unchecked")
    private static void setNestedString(@NotNull Map<String, Object> root, @NotNull String path, @NotNull String value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cursor = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object nested = cursor.get(parts[i]);
            if (nested instanceof Map<?, ?>) cursor = (Map<String, Object>) nested;
            else {
                Map<String, Object> created = new LinkedHashMap<>();
                cursor.put(parts[i], created);
                cursor = created;
            }
        }
        cursor.put(parts[parts.length - 1], value);
    }

    /**
     * Same walk as getNestedString, but returns the final value only if it is a List.
     */
    @SuppressWarnings("unchecked")
    private static List<?> getNestedList(@NotNull Map<String, Object> root, @NotNull String path) {
        String[] parts = path.split("\\.");
        Object cursor = root;
        for (String part : parts) {
            if (!(cursor instanceof Map<?, ?>)) return null;
            cursor = ((Map<String, Object>) cursor).get(part);
        }
        return cursor instanceof List<?> ? (List<?>) cursor : null;
    }

    /**
     * Same path creation as setNestedString, including replacing non-map intermediates.
     */
    @SuppressWarnings("unchecked")
    private static void setNestedList(@NotNull Map<String, Object> root, @NotNull String path, @NotNull List<?> value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cursor = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object nested = cursor.get(parts[i]);
            if (nested instanceof Map<?, ?>) cursor = (Map<String, Object>) nested;
            else {
                Map<String, Object> created = new LinkedHashMap<>();
                cursor.put(parts[i], created);
                cursor = created;
            }
        }
        cursor.put(parts[parts.length - 1], value);
    }

    /**
     * The top level is copied into a LinkedHashMap so that key order is kept and the root can be
     * mutated.
     */
    @SuppressWarnings("unchecked")
    private static @NotNull Map<String, Object> loadMap(@NotNull Path file) throws IOException {
        Object loaded = LOADER.load(Files.readString(file));
        if (loaded instanceof Map<?, ?>) return new LinkedHashMap<>((Map<String, Object>) loaded);
        return new LinkedHashMap<>();
    }

    /**
     * Replaces the file contents with the dump of the whole map.
     */
    private static void writeMap(@NotNull Path file, @NotNull Map<String, Object> root) throws IOException {
        Files.writeString(file, YAML.dump(root));
    }

    /**
     * Maps are rebuilt as LinkedHashMaps in the same order, and entries with non-String keys are
     * dropped. Lists become unmodifiable via Stream.toList, so the merge and sync code only ever
     * replaces lists and never edits them in place. Scalars are shared as they are.
     */
    private static Object deepCopy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() instanceof String key) copy.put(key, deepCopy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> list) return list.stream().map(PluginMessagesMerger::deepCopy).toList();
        return value;
    }

    /**
     * SafeConstructor builds only standard types (maps, lists, strings, numbers, booleans and so
     * on), never arbitrary classes.
     */
    private static @NotNull Yaml createLoader() {
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions, new Yaml12Booleans());
    }

    /** Resolver that only treats true/false spellings as booleans (not yes/no/on/off). */
    private static final class Yaml12Booleans extends Resolver {
        /**
         * Registers the usual implicit resolvers and narrows only the boolean pattern; the strings
         * are first-character hints used to pick candidate resolvers.
         */
        @Override
        protected void addImplicitResolvers() {
            addImplicitResolver(Tag.BOOL, Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$"), "tTfF");
            addImplicitResolver(Tag.INT, INT, "-+0123456789");
            addImplicitResolver(Tag.FLOAT, FLOAT, "-+.0123456789");
            addImplicitResolver(Tag.MERGE, MERGE, "<");
            addImplicitResolver(Tag.NULL, NULL, "~nN\0");
            // An empty scalar loads as null, which deepMergeMissing treats as missing, so an empty
            // value in the active file is refilled from the bundled default.
            addImplicitResolver(Tag.NULL, EMPTY, null);
            addImplicitResolver(Tag.TIMESTAMP, TIMESTAMP, "0123456789");
        }
    }

    /**
     * Block flow style writes nested maps and lists one entry per line instead of inline braces
     * and brackets.
     */
    private static @NotNull Yaml createYaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndent(2);
        return new Yaml(options);
    }
}
