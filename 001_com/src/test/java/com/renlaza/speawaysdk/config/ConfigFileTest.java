/*
 * Tests ConfigFile, which binds a YAML file to a @Configuration class. It creates the file from a
 * bundled classpath resource, migrates files with an older config-version after a dated backup,
 * adds missing keys with their bundled comments, and replaces bad values with defaults while
 * logging each fix. Each file comes from one builder setup at version 2, with a single migration
 * from version 1 that moves old-debug to debug. Logs are captured as 'LEVEL message' strings, and
 * static helpers edit files in place, compare a class with the bundled defaults and read raw
 * values.
 */
package com.renlaza.speawaysdk.config;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.config.spec.ItemSpec;
import com.renlaza.speawaysdk.config.spec.LocationSpec;
import com.renlaza.speawaysdk.config.spec.SoundSpec;
import com.renlaza.speawaysdk.config.spec.WorldSelection;
import de.exlll.configlib.Configuration;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {
    /**
     * In YAML, read-only binds to READ_ONLY and FAST is written as fast.
     */
    enum Mode { FAST, READ_ONLY }

    @Configuration
    static class Web { String host = ""; int timeout = 30; }

    @Configuration
    static class Settings {
        int port = 25565;
        boolean debug;
        Mode mode = Mode.FAST;
        List<Integer> nums = List.of();
        Map<String, String> themes = Map.of();
        Web web = new Web();
        /**
         * motd has no key in the bundled file, and compareWithClass reports that.
         */
        String motd = "hi";
    }

    @Configuration
    static class Specs {
        ItemSpec icon = new ItemSpec();
        SoundSpec click = new SoundSpec(), off = new SoundSpec();
        WorldSelection worlds = new WorldSelection();
        LocationSpec spawn = new LocationSpec(), unset = new LocationSpec();
    }

    static class Plain { int port = 7; }

    @TempDir Path dir;
    final List<String> logs = new ArrayList<>();

    <T> ConfigFile<T> file(Class<T> type, String name, String resource) {
        Logger logger = Logger.getAnonymousLogger();
        // Records go only to the handler below, which keeps each record's level and message in
        // logs.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { logs.add(r.getLevel() + " " + r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        // Resources are read lazily from /cfgtest/ on the classpath.
        return ConfigFile.builder(type, dir.resolve(name)).bundled(() -> stream(resource)).version(2)
                .migration(ConfigMigration.of(1, t -> t.move("old-debug", "debug"))).logger(logger).build();
    }

    boolean logged(String level, String part) { return logs.stream().anyMatch(l -> l.startsWith(level) && l.contains(part)); }

    static InputStream stream(String resource) { return ConfigFileTest.class.getResourceAsStream("/cfgtest/" + resource); }

    static String bundled() throws IOException { return new String(stream("settings.yml").readAllBytes()); }

    ConfigFile<Settings> settings(String text) throws IOException {
        if (text != null) Files.writeString(dir.resolve("settings.yml"), text);
        return file(Settings.class, "settings.yml", "settings.yml");
    }

    @Test
    void createsFromBundled() throws IOException {
        ConfigFile<Settings> cf = file(Settings.class, "a/b/settings.yml", "settings.yml");
        Settings s = cf.load();
        assertEquals(bundled(), Files.readString(cf.path()));
        // The missing parent folders a/b are created, and only the settings file is written there,
        // with no backup.
        assertEquals(List.of("settings.yml"), Files.list(cf.path().getParent()).map(p -> p.getFileName().toString()).toList());
        assertEquals(List.of(1, 2), s.nums);
    }

    @Test
    void migratesWithBackup() throws IOException {
        // The file has no config-version, and the migration from version 1 runs on it.
        String old = "port: 8080\nold-debug: true\ngone: x\n";
        Settings s = settings(old).load();
        String text = Files.readString(dir.resolve("settings.yml"));
        // The rewritten file follows the bundled layout and comments, keeps port 8080 and takes
        // debug from old-debug; the unknown key gone draws a warning.
        assertTrue(text.startsWith("# Test settings\nconfig-version: 2\n\n# Port to listen on\nport: 8080\ndebug: true\n"), text);
        List<Path> backups = Files.list(dir.resolve("backups")).toList();
        // Backups go in a backups folder beside the file, are named with the old version and a
        // yyyyMMdd-HHmmss stamp, and hold the original text.
        assertTrue(backups.getFirst().getFileName().toString().matches("settings-v1-\\d{8}-\\d{6}\\.yml"));
        assertEquals(old, Files.readString(backups.getFirst()));
        assertTrue(s.debug);
        assertTrue(logged("INFO", "old-debug"), logs::toString);
        assertTrue(logged("WARNING", "gone"), logs::toString);

        // A bare file name (working folder) is migrated too, with its backup beside it.
        Path bare = Path.of("cfgtest-bare.yml"), saved = Path.of("backups");
        Files.writeString(bare, old);
        try {
            assertTrue(ConfigFile.builder(Settings.class, bare).bundled(() -> stream("settings.yml")).version(2)
                    .migration(ConfigMigration.of(1, t -> t.move("old-debug", "debug"))).build().load().debug);
            assertEquals(old, Files.readString(Files.list(saved).toList().getFirst()));
        } finally {
            Files.delete(bare);
            try (var files = Files.list(saved)) { for (Path f : files.toList()) Files.delete(f); }
            Files.delete(saved);
        }
    }

    @Test
    void fillsMissingKeysKeepingComments() throws IOException {
        ConfigFile<Settings> cf = settings("# mine\nconfig-version: 2\nport: 1\nthemes:\n  light: '#ffffff'\nweb:\n  host: h\n");
        cf.load();
        // Missing keys are added in class order with their defaults, nums taking its values from
        // the bundled file, and web.timeout gets its bundled comment. The user's own comment and
        // values stay as they were.
        assertEquals("# mine\nconfig-version: 2\nport: 1\ndebug: false\nmode: fast\nnums:\n  - 1\n  - 2\nthemes:\n  light: '#ffffff'\n"
                + "web:\n  host: h\n  # Seconds before giving up\n  timeout: 30\n", Files.readString(cf.path()));
        assertTrue(logs.contains("INFO settings.yml: added new settings with their defaults: debug, mode, nums, web.timeout"), logs::toString);
        // With nothing left to add, reload leaves the file untouched, as the zero modification
        // time shows.
        Files.setLastModifiedTime(cf.path(), FileTime.fromMillis(0));
        cf.reload();
        assertEquals(0, Files.getLastModifiedTime(cf.path()).toMillis());
    }

    @Test
    void sanitizesAndBinds() throws IOException {
        // '8080' and 'TRUE' are coerced, x in nums is dropped with a warning while 3.0 becomes 3,
        // and timeout abc falls back to 30. The file text stays as written.
        String text = "config-version: 2\nport: '8080'\ndebug: 'TRUE'\nmode: read-only\nnums: [1, x, 3.0]\nthemes: {}\nweb: {host: h, timeout: abc}\n";
        Settings s = settings(text).load();
        assertEquals(List.of(8080, true, Mode.READ_ONLY, List.of(1, 3), 30), List.of(s.port, s.debug, s.mode, s.nums, s.web.timeout));
        assertTrue(logs.contains("WARNING settings.yml: 'nums[1]' must be a whole number (found 'x'); using the default."), logs::toString);
        assertEquals(text, Files.readString(dir.resolve("settings.yml")));
    }

    @Test
    void errorPaths() throws IOException {
        // A file from a newer version loads as it is, with a warning and no backup.
        Settings newer = settings("config-version: 9\nport: 5\n").load();
        assertEquals(5, newer.port);
        assertTrue(logged("WARNING", "newer"), logs::toString);
        assertFalse(Files.exists(dir.resolve("backups")));
        // A bundled resource that does not exist makes load throw UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> file(Settings.class, "x.yml", "absent.yml").load());
        assertEquals(7, file(Plain.class, "settings.yml", "settings.yml").load().port);
        assertTrue(logged("SEVERE", ""), logs::toString);
    }

    @Test
    void createsFromOldValues() throws IOException {
        ConfigFile<Settings> cf = settings(null);
        // createFrom writes the bundled layout with the old values placed by key, nested ones
        // included. It warns about keys with no place and returns false for an empty map.
        assertTrue(cf.createFrom(Map.of("port", 9, "web", Map.of("host", "h"), "legacy", 1)));
        String text = Files.readString(cf.path());
        assertTrue(text.contains("# Port to listen on\nport: 9\n") && text.contains("  # Bind host\n  host: h\n"), text);
        assertTrue(logs.contains("WARNING settings.yml: no place for legacy"), logs::toString);
        assertFalse(cf.createFrom(Map.of()));
    }

    @Test
    void editsInPlace() throws IOException {
        Path p = dir.resolve("settings.yml");
        Files.writeString(p, bundled());
        // edit returns the keys it had no place for and writes only the known changes; an identity
        // transform leaves the modification time alone.
        assertEquals(List.of("extra"), ConfigFile.edit(p, t -> { t.set("port", 1); t.set("extra", true); }));
        assertEquals(bundled().replace("port: 25565", "port: 1"), Files.readString(p));
        Files.setLastModifiedTime(p, FileTime.fromMillis(0));
        ConfigFile.edit(p, t -> t.transform("port", v -> v));
        assertEquals(0, Files.getLastModifiedTime(p).toMillis());
    }

    @Test
    void comparesDefaultsWithClass() throws IOException {
        // Keys found only in the file are listed first, then keys found only in the class.
        assertEquals(List.of("file has 'stale' that the class doesn't read", "class reads 'motd' that the file doesn't have"),
                ConfigFile.compareWithClass(Settings.class, bundled() + "stale: 1\n"));
        // A missing file reads as an empty map, and a non-numeric config-version counts as 1.
        assertEquals(Map.of(), ConfigFile.readValues(dir.resolve("none.yml")));
        assertEquals(1, ConfigFile.versionOf(Map.of("config-version", "x")));
    }

    @Test
    void bindsSpecTypes() {
        Specs s = file(Specs.class, "specs.yml", "specs.yml").load();
        assertEquals(List.of("nexo", "ruby", 1), List.of(s.icon.customItemProvider(), s.icon.materialId(), s.icon.amount()));
        assertEquals("minecraft:ui.button.click", s.click.key());
        assertFalse(s.off.isEnabled());
        // World names match without regard to case: ONLY with A includes a.
        assertTrue(s.worlds.includes("world") && !s.worlds.includes("NETHER"));
        assertTrue(WorldSelection.of(WorldSelection.Mode.ONLY, List.of("A")).includes("a"));
        assertTrue(s.spawn.isSet() && !s.unset.isSet());
    }
}
