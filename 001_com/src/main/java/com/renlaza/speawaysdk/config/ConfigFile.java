/*
 * Manages one YAML config file on disk and its POJO form. load() reads the bundled defaults each
 * time. It then either writes them as a new file or migrates an older file and adds keys that are
 * missing, and finally read() sanitizes the values and passes them through configlib. Every write
 * goes to a temporary sibling file and is moved over the original. Open paths, from the builder
 * and from the class, are left unfilled and are not descended into. The static helpers edit,
 * readValues, versionOf and compareWithClass work on any file without an instance.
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
 * A config.yml lifecycle: write the bundled default when there is no file, convert old
 * files forward through {@link ConfigMigration}s, add keys shipped after the file was
 * written with their defaults, and load the result into a POJO with configlib.
 *
 * <p>Problems found while sanitizing the saved values are logged as warnings;
 * {@link #compareWithClass} is the offline check between the defaults file and the POJO,
 * meant for tests.
 *
 * <p>Convention: the version key is {@value #VERSION_KEY}; a file without it counts as
 * version 1. Migrations work on the raw tree and see the old layout, and conversion saves a
 * timestamped backup before writing. Never edit a shipped migration: old files already
 * depend on it.
 */
public final class ConfigFile<T> {

    /**
     * Conventional config version key.
     */
    public static final String VERSION_KEY = "config-version";

    /**
     * Second resolution: two backups of the same version within one second share a name, and the
     * later copy replaces the earlier one.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Class<T> type;
    private final Path file;
    private final Supplier<InputStream> bundled;
    private final int version;
    private final List<ConfigMigration> migrations;
    private final NameFormatter names;
    private final Logger logger;
    private final Set<String> openPaths;
    private final YamlConfigurationProperties properties;
    /**
     * Null until the first load; get() uses it as a cache.
     */
    private T current;

    private ConfigFile(Builder<T> b) {
        this.type = b.type;
        this.file = b.file;
        // A builder without bundled() fails here, at build time, rather than on first load.
        this.bundled = Objects.requireNonNull(b.bundled, "bundled");
        this.version = b.version;
        this.migrations = new ArrayList<>(b.migrations);
        // Migrations are sorted by from(), so they run in ascending version order whatever order
        // they were registered in.
        this.migrations.sort(Comparator.comparingInt(ConfigMigration::from));
        this.names = b.names;
        this.logger = b.logger != null ? b.logger : Logger.getLogger(type.getSimpleName());
        Set<String> opens = new HashSet<>(b.openPaths);
        // Adds the open paths that the config class itself declares to those set on the builder.
        ConfigSanitizer.openPaths(type, names, "", opens);
        this.openPaths = opens;
        this.properties = YamlConfigurationProperties.newBuilder()
                .createParentDirectories(true)
                .setNameFormatter(names)
                .build();
    }

    /**
     * Starts a config file description for the given class and path.
     *
     * @param type config POJO class using configlib annotations
     * @param file destination config.yml path
     * @param <T>  config POJO type
     * @return a builder for bundled defaults, migrations, and logging
     */
    @NotNull
    public static <T> Builder<T> builder(@NotNull Class<T> type, @NotNull Path file) {
        return new Builder<>(type, file);
    }

    /**
     * Loads the config, preparing the file first as needed. The file is written from the
     * bundled default when absent, otherwise migrated and filled with missing keys; the
     * outcome is logged.
     *
     * @return the loaded config POJO
     */
    @NotNull
    public T load() {
        try {
            // Read before anything else, so a missing bundled resource fails the load even when
            // the file already exists.
            String defaults = readBundled();
            if (!Files.isRegularFile(file)) {
                // Resolved to an absolute path first so that a bare file name still has a parent
                // directory.
                Files.createDirectories(file.toAbsolutePath().getParent());
                write(defaults);
                logger.info(label() + " created.");
            } else {
                // Migration runs first and rewrites the file in the current layout; addMissingKeys
                // then reads the file fresh and compares it with the defaults.
                migrateIfOld(defaults);
                addMissingKeys(defaults);
            }
            // Always read back from disk, even right after writing the defaults, so every path
            // goes through the same sanitizing.
            current = read();
            return current;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not prepare " + file, e);
        }
    }

    /**
     * Re-reads and returns the config (same as {@link #load()}).
     *
     * @return the loaded config POJO
     */
    @NotNull
    public T reload() {
        return load();
    }

    /**
     * The loaded config, loading on first access.
     *
     * @return the current config POJO
     */
    @NotNull
    public T get() {
        // Returns the cached POJO without touching the disk; only the first call, or a call after
        // a failed load, reads the file.
        return current != null ? current : load();
    }

    /**
     * @return the managed file path
     */
    @NotNull
    public Path path() {
        return file;
    }

    /**
     * Creates the file from the bundled defaults with values carried over from another
     * layout of the same settings.
     *
     * <p>The values are grafted onto the defaults, so whatever they lack keeps its
     * default. Does nothing when the file already exists. Migrations do not run. Values
     * that could not be placed are logged.
     *
     * @param values carried-over values
     * @return {@code true} when the file was created
     */
    public boolean createFrom(@NotNull Map<String, Object> values) {
        // An existing file is never overwritten, so the carried-over values only seed a fresh
        // install.
        if (Files.isRegularFile(file)) {
            return false;
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // The values are copied first, so fill works on a copy and not on the caller's map.
            YamlMerge.Filled filled = YamlMerge.fill(readBundled(), new LinkedHashMap<>(values), openPaths::contains);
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

    /**
     * Edits a config file in place through {@link ConfigTree}, merging the result back into
     * the file's own text. Nothing is written back when the content is unchanged.
     *
     * @param file   the file to edit
     * @param change the edit to perform
     * @return paths that could not be placed in the file
     */
    @NotNull
    public static List<String> edit(@NotNull Path file, @NotNull Consumer<ConfigTree> change) {
        try {
            String original = Files.readString(file, StandardCharsets.UTF_8);
            ConfigTree tree = new ConfigTree(parse(original));
            change.accept(tree);
            // No path is treated as open here, so every key in the edited tree is merged.
            YamlMerge.Filled filled = YamlMerge.fill(original, tree.root(), k -> false);
            // An edit that changes nothing leaves the file and its modification time alone.
            if (!filled.text().equals(original)) {
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(tmp, filled.text(), StandardCharsets.UTF_8);
                // A plain replacing move, without the atomic attempt that write() makes.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return filled.leftovers();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not edit " + file, e);
        }
    }

    private void migrateIfOld(String skeleton) throws IOException {
        Map<String, Object> values = parse(Files.readString(file, StandardCharsets.UTF_8));
        // A missing or non-numeric version counts as 1, the same rule versionOf uses.
        int fileVersion = values.get(VERSION_KEY) instanceof Number n ? n.intValue() : 1;
        // A newer file is only warned about: no backup, no migration and no rewrite.
        if (fileVersion > version) {
            logger.warning(label() + " is " + VERSION_KEY + " " + fileVersion + ", newer than this plugin knows ("
                    + version + "). It is read as is; update the plugin or restore a backup if something is off.");
            return;
        }
        if (fileVersion == version) {
            return;
        }
        // The backup is taken before any migration runs, so it holds the untouched old file.
        Path saved = backup(fileVersion);
        ConfigTree tree = new ConfigTree(values);
        for (ConfigMigration m : migrations) {
            // Runs only the steps from the file's version up to, but not including, the current
            // one. Example: a file at version 1 with current version 3 runs the steps from 1 and 2
            // and skips any step from 0 or 3.
            if (m.from() >= fileVersion && m.from() < version) {
                m.apply(tree);
            }
        }
        // Set after the migrations, so a step cannot leave a stale version in the output.
        values.put(VERSION_KEY, version);
        // Values are poured into the current defaults text, so the result follows the new layout;
        // keys with no place become leftovers.
        YamlMerge.Filled filled = YamlMerge.fill(skeleton, values, openPaths::contains);
        write(filled.text());
        logger.info(label() + " converted from " + VERSION_KEY + " " + fileVersion + " to " + version
                + "; the old file is " + file.toAbsolutePath().getParent().relativize(saved).toString().replace('\\', '/') + ".");
        for (String change : tree.changes()) {
            logger.info("  " + change);
        }
        if (!filled.leftovers().isEmpty()) {
            logger.warning(label() + ": these old settings have no place in the new layout and were not carried over "
                    + "(they are still in the backup): " + String.join(", ", filled.leftovers()));
        }
    }

    private void addMissingKeys(String skeleton) throws IOException {
        // Keys under open paths are not added, so user entries there are not mixed with default
        // examples.
        YamlMerge.Added added = YamlMerge.addMissing(Files.readString(file, StandardCharsets.UTF_8), skeleton,
                openPaths::contains);
        // When nothing is missing the file is not rewritten.
        if (added.paths().isEmpty()) {
            return;
        }
        write(added.text());
        logger.info(label() + ": added new settings with their defaults: " + String.join(", ", added.paths()));
    }

    private T read() throws IOException {
        Map<String, Object> values = parse(Files.readString(file, StandardCharsets.UTF_8));
        List<String> drift = new ArrayList<>();
        // Sanitizing changes the map in place and collects one warning per problem in drift.
        ConfigSanitizer.sanitize(type, values, names, "", drift);
        for (String warning : drift) {
            logger.warning(label() + ": " + warning + ".");
        }
        // The sanitized values are dumped back to YAML for configlib to read.
        String dumped = new Dump(DumpSettings.builder().build()).dumpToString(values);
        try {
            // configlib only sees the re-dumped sanitized map, never the raw file text.
            return YamlConfigurations.read(new ByteArrayInputStream(dumped.getBytes(StandardCharsets.UTF_8)), type,
                    properties);
        } catch (RuntimeException e) {
            // A broken file falls back to the class defaults instead of failing the load.
            logger.severe(label() + " could not be read (" + e.getMessage()
                    + "); every setting in it uses its default until it is fixed.");
            try {
                // Needs a no-argument constructor; if there is none, the original read error is
                // rethrown.
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw e;
            }
        }
    }

    private String readBundled() throws IOException {
        try (InputStream in = bundled.get()) {
            // The supplier may return null, for example when the resource is not in the jar; this
            // becomes an IOException that load wraps.
            if (in == null) {
                throw new IOException("bundled " + file.getFileName() + " is missing from the plugin jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Path backup(int fromVersion) throws IOException {
        Path dir = file.toAbsolutePath().getParent().resolve("backups");
        Files.createDirectories(dir);
        String name = file.getFileName().toString();
        // Strips the .yml suffix, so config.yml at version 2 is backed up as
        // backups/config-v2-yyyyMMdd-HHmmss.yml.
        String base = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        Path target = dir.resolve(base + "-v" + fromVersion + "-"
                + LocalDateTime.now().format(BACKUP_STAMP) + ".yml");
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private void write(String text) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            // A temporary sibling plus a move means readers never see a half-written file. The
            // atomic move is tried first, and a plain replace is used if it fails.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads a config.yml into the raw tree the migrations see, or an empty one when the file
     * does not exist.
     *
     * @param file target config file
     * @return mutable raw tree
     */
    @NotNull
    public static Map<String, Object> readValues(@NotNull Path file) {
        try {
            // A missing file gives an empty map instead of an error, so callers can treat it like
            // an empty config.
            return Files.isRegularFile(file) ? parse(Files.readString(file, StandardCharsets.UTF_8))
                    : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    /**
     * The version recorded in a raw tree; a missing or non-numeric value counts as version 1.
     *
     * @param values config tree
     * @return recorded config version
     */
    public static int versionOf(@NotNull Map<String, Object> values) {
        return values.get(VERSION_KEY) instanceof Number n ? n.intValue() : 1;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String yaml) {
        // A blank file, or YAML whose root is a list or scalar, gives an empty map.
        Object parsed = yaml.isBlank() ? null : new Load(LoadSettings.builder().build()).loadFromString(yaml);
        // Copied into a LinkedHashMap so the result can be changed and keeps the file's key order.
        return parsed instanceof Map<?, ?> map ? new LinkedHashMap<>((Map<String, Object>) map) : new LinkedHashMap<>();
    }

    private String label() {
        return file.getFileName().toString();
    }

    /**
     * Compares a defaults file against the POJO it serves and reports drift in both
     * directions: key paths one side carries and the other does not. Meant for a unit test
     * over the bundled defaults.
     *
     * <p>Open paths of the class are compared whole: their contents are not fixed keys.
     *
     * @param type         config POJO class
     * @param defaultsYaml the bundled defaults file contents
     * @param names        name formatter used for class field keys
     * @return problems, each naming the key and the side missing it
     */
    @NotNull
    public static List<String> compareWithClass(@NotNull Class<?> type, @NotNull String defaultsYaml,
                                                @NotNull NameFormatter names) {
        Set<String> classPaths = new TreeSet<>();
        ConfigSanitizer.keyPaths(type, names, "", classPaths);
        Set<String> filePaths = new TreeSet<>();
        Set<String> open = new HashSet<>();
        ConfigSanitizer.openPaths(type, names, "", open);
        // The file side is collected from YamlBlocks nodes and the class side from its fields,
        // with the same open set limiting depth on both.
        collectPaths(YamlBlocks.parse(defaultsYaml).root, "", open, filePaths);
        List<String> problems = new ArrayList<>();
        for (String p : filePaths) {
            // The version key is skipped in both directions, since the file carries it even when
            // the class does not declare it.
            if (!classPaths.contains(p) && !p.equals(VERSION_KEY)) {
                problems.add("file has '" + p + "' that the class doesn't read");
            }
        }
        for (String p : classPaths) {
            if (!filePaths.contains(p) && !p.equals(VERSION_KEY)) {
                problems.add("class reads '" + p + "' that the file doesn't have");
            }
        }
        return problems;
    }

    /**
     * {@link #compareWithClass(Class, String, NameFormatter)} with the default kebab-case
     * naming.
     *
     * @param type         config POJO class
     * @param defaultsYaml the bundled defaults file contents
     * @return problems, each naming the key and the side missing it
     */
    @NotNull
    public static List<String> compareWithClass(@NotNull Class<?> type, @NotNull String defaultsYaml) {
        return compareWithClass(type, defaultsYaml, NameFormatters.LOWER_KEBAB_CASE);
    }

    private static void collectPaths(YamlBlocks.Node node, String prefix, Set<String> open, Set<String> out) {
        // Open paths are recorded but not descended into.
        for (YamlBlocks.Node child : node.children.values()) {
            // Builds dotted paths: child key b under a becomes a.b.
            String path = prefix.isEmpty() ? child.key : prefix + "." + child.key;
            out.add(path);
            // An open path is recorded itself, but its children are not, since their keys are
            // data.
            if (!open.contains(path)) {
                collectPaths(child, path, open, out);
            }
        }
    }

    /**
     * Configures and creates a {@link ConfigFile}.
     *
     * @param <T> config POJO type
     */
    public static final class Builder<T> {
        private final Class<T> type;
        private final Path file;
        private Supplier<InputStream> bundled;
        /**
         * Version 1 matches the version that a file without the key is given, so a builder without
         * version() never migrates.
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

        /**
         * Sets the bundled default config.yml, used to create the file and to fill in
         * missing keys.
         *
         * @param resource supplier of the default YAML
         * @return this builder
         */
        @NotNull
        public Builder<T> bundled(@NotNull Supplier<InputStream> resource) {
            this.bundled = resource;
            return this;
        }

        /**
         * The config version this release reads and writes.
         *
         * @param version current config version
         * @return this builder
         */
        @NotNull
        public Builder<T> version(int version) {
            this.version = version;
            return this;
        }

        /**
         * Registers a migration step. Steps are applied on the raw tree in {@code from} order
         * while the file's version is below {@link #version(int)}.
         *
         * @param step migration from one recorded config version to the next
         * @return this builder
         */
        @NotNull
        public Builder<T> migration(@NotNull ConfigMigration step) {
            this.migrations.add(step);
            return this;
        }

        /**
         * Name formatter matching the field keys on disk. Defaults to kebab-case.
         *
         * @param formatter config name formatter
         * @return this builder
         */
        @NotNull
        public Builder<T> names(@NotNull NameFormatter formatter) {
            this.names = formatter;
            return this;
        }

        /**
         * Where load, add, and migration messages go (defaults to a logger named after the
         * config class).
         *
         * @param logger message sink for load/add/migration notices
         * @return this builder
         */
        @NotNull
        public Builder<T> logger(@NotNull Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Leaves everything under this path untouched: a map or collection of free-form
         * entries whose keys are data, not fixed fields.
         *
         * @param path config.yml path to leave untouched
         * @return this builder
         */
        @NotNull
        public Builder<T> openPath(@NotNull String path) {
            this.openPaths.add(path);
            return this;
        }

        /**
         * Creates the config file manager.
         *
         * @return a new config file
         */
        @NotNull
        public ConfigFile<T> build() {
            return new ConfigFile<>(this);
        }
    }
}
