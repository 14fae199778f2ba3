/*
 * Manages one YAML settings file, and load runs a fixed sequence on it. It reads the bundled
 * defaults and creates the file from them if it is absent; otherwise it migrates an older
 * config-version and then adds keys the defaults have gained. Finally it parses, sanitizes and
 * binds the tree to T. Every write stages a .tmp sibling and moves it over the file, and every
 * merge goes through YamlMerge with the same open-path predicate, taken from the builder and from
 * T's fields. The static helpers read, edit and compare files without an instance.
 */
package com.renlaza.speawaysdk.config;

import de.exlll.configlib.NameFormatter;
import de.exlll.configlib.NameFormatters;
import de.exlll.configlib.YamlConfigurationProperties;
import de.exlll.configlib.YamlConfigurations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

/**
 * Owns one YAML config file: create it from the bundled copy, migrate it across a version
 * bump, add keys the bundled copy gained, sanitize its values and read it into {@code T}.
 *
 * <p>The file is written only when it is created, migrated or has missing keys added; the
 * text is merged into the existing lines so that comments are kept.
 */
public final class ConfigFile<T> {

    /** The key every plugin-owned config uses to say which generation it is. */
    public static final String VERSION_KEY = "config-version";

    /**
     * Stamps each backup name with local time to the second.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Class<T> type;
    private final Path file;
    private final Supplier<InputStream> bundled;
    private final int version;
    /**
     * Kept sorted by from(), so steps run from the lowest generation up.
     */
    private final List<ConfigMigration> migrations;
    private final NameFormatter names;
    private final Logger logger;
    private final Set<String> openPaths;
    private final YamlConfigurationProperties properties;

    /**
     * The last value produced by load; null until the first load.
     */
    private T current;

    private ConfigFile(Builder<T> builder) {
        this.type = builder.type;
        this.file = builder.file;
        this.bundled = Objects.requireNonNull(builder.bundled, "bundled");
        this.version = builder.version;
        this.migrations = new ArrayList<>(builder.migrations);
        // Sorting makes the builder's call order irrelevant, and because the sort is stable, steps
        // with equal from() keep the order they were added in.
        this.migrations.sort(Comparator.comparingInt(ConfigMigration::from));
        this.names = builder.names;
        // Without a builder logger, falls back to one named after T's simple name.
        this.logger = builder.logger != null ? builder.logger : Logger.getLogger(type.getSimpleName());

        Set<String> open = new HashSet<>(builder.openPaths);
        // The builder's open paths are combined with whatever ConfigSanitizer.openPaths adds for
        // T, so every merge and sanitize sees the same set.
        ConfigSanitizer.openPaths(type, names, "", open);
        this.openPaths = open;

        // Uses the same name formatter as the sanitizer, so keys in the file and T's fields are
        // matched the same way when binding.
        this.properties = YamlConfigurationProperties.newBuilder()
                .setNameFormatter(names)
                .createParentDirectories(true)
                .build();
    }

    @NotNull
    public static <T> Builder<T> builder(@NotNull Class<T> type, @NotNull Path file) {
        return new Builder<>(type, file);
    }

    /**
     * Create or migrate the file and add missing keys, then read it. Call at startup and from
     * every reload command.
     */
    @NotNull
    public T load() {
        try {
            // The bundled text is read on every load, so a missing bundled resource fails load
            // even when the file already exists.
            String defaults = readBundled();
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                // A freshly created file gets the bundled text unchanged; no migration or key
                // merge runs on it.
                write(defaults);
                logger.fine(label() + " created.");
            } else {
                // Order matters: migrateIfOld rewrites the file onto the defaults' layout, then
                // addMissingKeys reads the file again from disk and fills only what is still
                // absent.
                migrateIfOld(defaults);
                addMissingKeys(defaults);
            }
            // Content that cannot be bound does not throw here, because read falls back to a
            // default T.
            current = read();
            return current;
        } catch (IOException e) {
            // Disk failures surface unchecked, so reload commands see an UncheckedIOException
            // rather than a checked one.
            throw new UncheckedIOException("Could not prepare " + file, e);
        }
    }

    /** Re-read what is on disk and return it. */
    @NotNull
    public T reload() {
        // Goes through load, so a reload also migrates and adds missing keys.
        return load();
    }

    /** The value from the last {@link #load()} or {@link #reload()}, loading it if there is none. */
    @NotNull
    public T get() {
        // The first call on a fresh instance does all of load's disk work.
        return current != null ? current : load();
    }

    @NotNull
    public Path path() {
        return file;
    }

    // --- One-time adoption from a previous layout --------------------------------------

    /**
     * Create this file from an older arrangement of values: the bundled defaults laid out in
     * the new shape, with the old values poured into them.
     *
     * <p>It does nothing and returns {@code false} if the file is already there, so it cannot
     * overwrite what an earlier boot wrote.
     */
    public boolean createFrom(@NotNull Map<String, Object> oldValues) {
        if (Files.isRegularFile(file)) {
            return false;
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // The old values are copied into a new LinkedHashMap before filling; values that fit
            // no place in the defaults come back as leftovers rather than being written.
            YamlMerge.Filled filled = YamlMerge.fill(readBundled(), new LinkedHashMap<>(oldValues), openPaths::contains);
            write(filled.text());
            logger.info(label() + " created with the settings carried over from the old layout.");
            if (!filled.leftovers().isEmpty()) {
                logger.warning(label() + ": no place for " + String.join(", ", filled.leftovers()));
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + file, e);
        }
    }

    // --- Editing values from a command -------------------------------------------------

    /**
     * Change values in a YAML file through a {@link ConfigTree} and merge the result back
     * into the file's own lines, so everything else stays as it was. The file is rewritten
     * only if its text changed.
     *
     * <p>Returns what could not be written back because there is nowhere for it to go.
     */
    @NotNull
    public static List<String> edit(@NotNull Path file, @NotNull Consumer<ConfigTree> patches) {
        try {
            // The file must already exist; a missing one surfaces as UncheckedIOException.
            String original = Files.readString(file, StandardCharsets.UTF_8);

            ConfigTree tree = new ConfigTree(parse(original));
            patches.accept(tree);

            // No path is treated as open here, so every section is merged key by key, unlike the
            // instance methods, which pass openPaths.
            YamlMerge.Filled filled = YamlMerge.fill(original, tree.root(), path -> false);

            // Identical text skips the write, so patches that change nothing leave the file
            // untouched.
            if (!filled.text().equals(original)) {
                Path staged = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(staged, filled.text(), StandardCharsets.UTF_8);
                // Staged through a .tmp sibling like write, but with a plain replacing move only.
                Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return filled.leftovers();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not edit " + file, e);
        }
    }

    // --- Migration ---------------------------------------------------------------------

    private void migrateIfOld(String bundledDefaults) throws IOException {
        Map<String, Object> tree = parse(Files.readString(file, StandardCharsets.UTF_8));

        // A missing or non-numeric config-version counts as generation 1, and a number such as 2.9
        // truncates to 2.
        int from = tree.get(VERSION_KEY) instanceof Number number ? number.intValue() : 1;

        // A newer file gets no backup and no migration; load still runs addMissingKeys on it
        // afterwards.
        if (from > version) {
            logger.warning(label() + " is " + VERSION_KEY + " " + from + ", newer than this plugin knows ("
                    + version + "). It is read as is; update the plugin or restore a backup if something is off.");
            return;
        }
        if (from == version) {
            return;
        }

        // The backup is taken before any step touches the tree, so it holds the file exactly as it
        // was.
        Path backup = backup(from);

        ConfigTree editable = new ConfigTree(tree);
        for (ConfigMigration migration : migrations) {
            // Runs each step whose from lies in [from, version): a file at 1 with version 3 runs
            // the steps from 1 and 2 in that order, while steps from 0 or 3 are skipped.
            if (migration.from() >= from && migration.from() < version) {
                migration.apply(editable);
            }
        }
        // Written into tree after the steps; the merge below reads tree, so this is the generation
        // the rewritten file carries.
        tree.put(VERSION_KEY, version);

        // The migrated values are poured into the bundled defaults, so the rewritten file takes
        // the defaults' layout and comments while keeping the old values.
        YamlMerge.Filled filled = YamlMerge.fill(bundledDefaults, tree, openPaths::contains);
        write(filled.text());

        logger.info(label() + " converted from " + VERSION_KEY + " " + from + " to " + version
                + "; the old file is " + file.toAbsolutePath().getParent().relativize(backup).toString().replace('\\', '/') + ".");
        // Logs one line for each change the migration steps recorded on the editable tree.
        for (String line : editable.changes()) {
            logger.info("  " + line);
        }

        // Leftovers are only reported; they survive in the backup but not in the rewritten file.
        if (!filled.leftovers().isEmpty()) {
            logger.warning(label() + ": these old settings have no place in the new layout and were not"
                    + " carried over (they are still in the backup): " + String.join(", ", filled.leftovers()));
        }
    }

    // --- Growth ------------------------------------------------------------------------

    /**
     * At the same generation, keep the file aligned with the defaults: add keys the defaults
     * gained since the file was written, and say what was added.
     */
    private void addMissingKeys(String bundledDefaults) throws IOException {
        String existing = Files.readString(file, StandardCharsets.UTF_8);
        // Values already in the file are kept; only paths absent from it are taken from the
        // defaults, and open sections are treated as data instead of being walked key by key.
        YamlMerge.Added filled = YamlMerge.addMissing(existing, bundledDefaults, openPaths::contains);

        // With nothing missing there is no write, so an up-to-date file is not rewritten on load.
        if (filled.paths().isEmpty()) {
            return;
        }
        write(filled.text());
        logger.info(label() + ": added new settings with their defaults: " + String.join(", ", filled.paths()));
    }

    // --- Reading and writing -----------------------------------------------------------

    private T read() throws IOException {
        Map<String, Object> tree = parse(Files.readString(file, StandardCharsets.UTF_8));

        List<String> clamped = new ArrayList<>();
        // Sanitizing works on the in-memory tree only and the file keeps its values, so each load
        // repeats the same warnings until the file is edited.
        ConfigSanitizer.sanitize(type, tree, names, "", clamped);
        for (String line : clamped) {
            logger.warning(label() + ": " + line + ".");
        }

        // The sanitized tree is dumped back to YAML text so the binder reads it the same way it
        // would read the file.
        String json = new Dump(DumpSettings.builder().build()).dumpToString(tree);
        try {
            return YamlConfigurations.read(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), type, properties);
        } catch (RuntimeException e) {
            // A binding failure replaces the whole file's settings with T's defaults instead of
            // failing the load.
            logger.severe(label() + " could not be read (" + e.getMessage()
                    + "); every setting in it uses its default until it is fixed.");
            try {
                // Needs a no-argument constructor; without one, the original binding error is
                // rethrown.
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ignored) {
                throw e;
            }
        }
    }

    private String readBundled() throws IOException {
        try (InputStream in = bundled.get()) {
            // A null stream from the supplier means the resource is absent and is reported as an
            // IOException.
            if (in == null) {
                throw new IOException("bundled " + file.getFileName() + " is missing from the plugin jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Copies the pre-migration file into {@code backups/} before anything changes. */
    private Path backup(int fromVersion) throws IOException {
        Path dir = file.toAbsolutePath().getParent().resolve("backups");
        Files.createDirectories(dir);

        String name = file.getFileName().toString();
        // Only a .yml suffix is stripped: settings.yml at generation 2 becomes
        // backups/settings-v2-<stamp>.yml, while a .yaml name keeps its own suffix before the
        // added .yml.
        String stem = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        Path backup = dir.resolve(stem + "-v" + fromVersion + "-"
                + LocalDateTime.now().format(BACKUP_STAMP) + ".yml");

        // REPLACE_EXISTING lets a second backup within the same second overwrite the first instead
        // of failing.
        Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
        return backup;
    }

    private void write(String text) throws IOException {
        // Writing to a sibling first means a failed write leaves the existing file intact.
        Path staged = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(staged, text, StandardCharsets.UTF_8);
        try {
            // An atomic move is tried first; if the file system refuses it, the IOException falls
            // through to a plain replacing move.
            Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- Static helpers ----------------------------------------------------------------

    /** Reads a file into a tree without keeping a handle on it. Missing yields an empty map. */
    @NotNull
    public static Map<String, Object> readValues(@NotNull Path file) {
        try {
            // Nothing is created or written; a present but blank file also yields an empty map
            // through parse.
            return Files.isRegularFile(file) ? parse(Files.readString(file, StandardCharsets.UTF_8))
                    : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    /** A tree's {@code config-version}, or 1 when it carries none. */
    public static int versionOf(@NotNull Map<String, Object> tree) {
        // Same rule as migration: a missing or non-numeric value counts as 1, and fractions
        // truncate.
        return tree.get(VERSION_KEY) instanceof Number number ? number.intValue() : 1;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String yaml) {
        // Blank text skips the loader, and a document whose root is a list or scalar also gives an
        // empty map; the result is always a new mutable LinkedHashMap.
        Object parsed = yaml.isBlank() ? null : new Load(LoadSettings.builder().build()).loadFromString(yaml);
        return parsed instanceof Map<?, ?> map ? new LinkedHashMap<>((Map<String, Object>) map) : new LinkedHashMap<>();
    }

    private String label() {
        // Only the file name, not its directory, appears in log lines.
        return file.getFileName().toString();
    }

    // --- Verification ------------------------------------------------------------------

    /**
     * Keys present in {@code yaml} but not in {@code type}, and the other way round: a class
     * that still reads a key the file no longer has, or a file still carrying a key the class
     * dropped. {@code config-version} is never reported.
     */
    @NotNull
    public static List<String> compareWithClass(@NotNull Class<?> type, @NotNull String yaml,
                                                @NotNull NameFormatter names) {
        Set<String> fromClass = new TreeSet<>();
        ConfigSanitizer.keyPaths(type, names, "", fromClass);

        Set<String> fromFile = new TreeSet<>();
        Set<String> open = new HashSet<>();
        ConfigSanitizer.openPaths(type, names, "", open);
        // The file side is walked from its text blocks, and an open section reports only its own
        // path: with themes open, themes appears but themes.dark does not.
        collectPaths(YamlBlocks.parse(yaml).root, "", open, fromFile);

        List<String> diffs = new ArrayList<>();
        for (String path : fromFile) {
            // config-version is skipped on both sides because the class is not expected to read
            // it.
            if (!fromClass.contains(path) && !path.equals(VERSION_KEY)) {
                diffs.add("file has '" + path + "' that the class doesn't read");
            }
        }
        for (String path : fromClass) {
            if (!fromFile.contains(path) && !path.equals(VERSION_KEY)) {
                diffs.add("class reads '" + path + "' that the file doesn't have");
            }
        }
        return diffs;
    }

    @NotNull
    public static List<String> compareWithClass(@NotNull Class<?> type, @NotNull String yaml) {
        // Uses lower kebab case, the same default the builder uses.
        return compareWithClass(type, yaml, NameFormatters.LOWER_KEBAB_CASE);
    }

    private static void collectPaths(YamlBlocks.Node node, String prefix, Set<String> open, Set<String> out) {
        for (YamlBlocks.Node child : node.children.values()) {
            // Paths are dotted, and a top-level key has no prefix.
            String path = prefix.isEmpty() ? child.key : prefix + "." + child.key;
            out.add(path);
            if (!open.contains(path)) {
                collectPaths(child, path, open, out);
            }
        }
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final Path file;
        private Supplier<InputStream> bundled;
        /**
         * A builder without version() writes and expects generation 1.
         */
        private int version = 1;
        private final List<ConfigMigration> migrations = new ArrayList<>();
        private NameFormatter names = NameFormatters.LOWER_KEBAB_CASE;
        private Logger logger;
        private final Set<String> openPaths = new HashSet<>();

        private Builder(Class<T> type, Path file) {
            this.type = Objects.requireNonNull(type, "type");
            this.file = Objects.requireNonNull(file, "file");
        }

        /** The bundled copy this file is created and filled from. */
        @NotNull
        public Builder<T> bundled(@NotNull Supplier<InputStream> bundled) {
            // Must be set before build, or the ConfigFile constructor throws NullPointerException.
            this.bundled = bundled;
            return this;
        }

        /** The {@code config-version} this build writes. Defaults to 1. */
        @NotNull
        public Builder<T> version(int version) {
            this.version = version;
            return this;
        }

        /** One migration step, keyed by {@code from()}. Any number, applied in order of {@code from()}. */
        @NotNull
        public Builder<T> migration(@NotNull ConfigMigration migration) {
            this.migrations.add(migration);
            return this;
        }

        @NotNull
        public Builder<T> names(@NotNull NameFormatter names) {
            this.names = names;
            return this;
        }

        @NotNull
        public Builder<T> logger(@NotNull Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * A section whose keys are data rather than settings ({@code themes.<name>}); its
         * contents are not walked key by key.
         */
        @NotNull
        public Builder<T> openPath(@NotNull String path) {
            this.openPaths.add(path);
            return this;
        }

        @NotNull
        public ConfigFile<T> build() {
            return new ConfigFile<>(this);
        }
    }
}
