/*
 * Tests that AssetBootstrap builds a plug-in's resource pack inside that plug-in's data folder,
 * from files in its jar, images on disk and an assets.yml manifest. Each test starts a server
 * under a temporary folder. load packs a plug-in jar, loads it, and hooks its logger so warnings
 * fill the shared warnings list. run calls the bootstrap through server.call. zip reads a built
 * pack back as a map from entry name to text. outside takes a snapshot of everything outside the
 * data folder, so a test can show that a run changed nothing there. The last test covers copying
 * class-path folders into a pack builder and allocating glyph codepoints.
 */
package com.renlaza.speawaysdk.assets;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.resourcepack.impl.DefaultResourcePackBuilder;
import com.renlaza.speawaysdk.resourcepack.impl.PluginResourcePackLoader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperServer;

class AssetBootstrapTest {
    /** The plug-in main class, put into the jars the tests build. */
    public static class Consumer extends JavaPlugin {
    }

    /**
     * Root for the server folder and for the jars that load writes; JUnit gives each test a fresh,
     * empty one.
     */
    @TempDir Path dir;
    PaperServer server;
    /**
     * Holds the message of every record at WARNING or above from the loggers that load hooks; it
     * starts empty for each test instance.
     */
    final List<String> warnings = new ArrayList<>();

    @BeforeEach
    void start() {
        // The server lives in dir/server, which is the tree that outside walks.
        server = PaperServer.start(dir.resolve("server"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Loads a plug-in jar holding plugin.yml, the Consumer class and the given files. */
    JavaPlugin load(String name, Map<String, String> files) throws IOException {
        Path jar = dir.resolve(name + ".jar");
        String main = Consumer.class.getName();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The descriptor soft-depends on Nexo and ItemsAdder, but this class never loads either of
        // them.
        entries.put("plugin.yml", ("name: " + name + "\nmain: " + main + "\nversion: 1\nsoftdepend: [Nexo, ItemsAdder]\n").getBytes());
        // The jar's main class is copied byte for byte from the test class path, so the server can
        // instantiate Consumer from the jar.
        try (InputStream in = Consumer.class.getResourceAsStream("/" + main.replace('.', '/') + ".class")) {
            entries.put(main.replace('.', '/') + ".class", in.readAllBytes());
        }
        // Caller files go in after the descriptor and class, so a caller key of plugin.yml would
        // replace the descriptor; the LinkedHashMap keeps this insertion order as the zip entry
        // order.
        files.forEach((k, v) -> entries.put(k, v.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        JavaPlugin plugin = (JavaPlugin) server.loadPlugin(jar);
        // The handler is added only after loadPlugin returns, so anything logged while the plug-in
        // loads is not captured; comparing intValue lets SEVERE through along with WARNING.
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) warnings.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        return plugin;
    }

    AssetManifest run(JavaPlugin plugin) {
        // The bootstrap runs inside server.call, and the manifest it returns is handed back to the
        // test.
        return server.call(() -> AssetBootstrap.run(plugin, null, false, true));
    }

    static Map<String, String> zip(Path file) throws IOException {
        // Every entry is decoded as UTF-8 text, which is valid here because the tests only put
        // text into packs; the TreeMap keeps names sorted for readable failure output.
        Map<String, String> out = new TreeMap<>();
        try (ZipFile zip = new ZipFile(file.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                out.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Every path under the server folder outside the data folder, with size and time for files. */
    Map<Path, String> outside(Path data) throws IOException {
        try (Stream<Path> walk = Files.walk(dir.resolve("server"))) {
            Map<Path, String> out = new TreeMap<>();
            // Path.startsWith compares whole name elements, so the data folder and everything
            // below it are left out. A file's value is size@modified-time, so a rewrite that
            // changes either one shows up as a difference.
            for (Path p : walk.filter(p -> !p.startsWith(data)).toList()) {
                out.put(p, Files.isDirectory(p) ? "dir" : Files.size(p) + "@" + Files.getLastModifiedTime(p));
            }
            return out;
        }
    }

    @Test
    void startBuildsPackInDataFolderOnly() throws IOException {
        // The SDK itself is loaded under the name RenlazaSDK, with no extra files in its jar.
        JavaPlugin sdk = load("RenlazaSDK", Map.of());
        Path data = sdk.getDataFolder().toPath();
        Map<Path, String> before = outside(data);
        assertNotNull(run(sdk));
        // With no jar or disk assets, the pack is still written but holds no entries at all.
        assertEquals(Map.of(), zip(data.resolve("packs/RenlazaSDK.zip")));
        assertTrue(Files.isRegularFile(data.resolve("assets.yml")));
        // The snapshot taken before the run equals the one after, so no path outside the data
        // folder was created, removed or touched.
        assertEquals(before, outside(data));
        assertEquals(List.of(), warnings);
    }

    @Test
    void diskAssetsReplaceFilteredJarFiles() throws IOException {
        JavaPlugin plugin = load("Menus", Map.of(
                "resource-pack/pack.mcmeta", "{}",
                "resource-pack/assets/minecraft/font/default.json", "jar",
                "resource-pack/assets/minecraft/textures/menus/shop.png", "jar",
                "resource-pack/assets/minecraft/textures/menus/old/stale.png", "jar",
                "resource-pack/assets/minecraft/textures/other/keep.png", "jar",
                "resource-pack/assets/renlaza/textures/menus/items/stale.txt", "jar"));
        Path assets = Files.createDirectories(plugin.getDataFolder().toPath().resolve("assets"));
        // The background has height 200 aligned top; shop has height 64 centred; bank and the item
        // ruby give only an id.
        Files.writeString(plugin.getDataFolder().toPath().resolve("assets.yml"), """
                background: { height: 200, vertical: top }
                screens: [ { id: shop, height: 64, vertical: center }, { id: bank } ]
                items: [ { id: ruby } ]
                """);
        Files.createDirectories(assets.resolve("screens"));
        Files.createDirectories(assets.resolve("items"));
        Files.writeString(assets.resolve("background.png"), "bg");
        Files.writeString(assets.resolve("screens/shop.png"), "disk");
        Files.writeString(assets.resolve("items/ruby.png"), "ruby");

        run(plugin);
        Map<String, String> pack = zip(plugin.getDataFolder().toPath().resolve("packs/Menus.zip"));
        // Jar files under the menus texture folders (old/stale.png, items/stale.txt) are dropped,
        // other/keep.png outside them stays, and the disk images are added under minecraft and
        // renlaza paths.
        assertEquals(Set.of("pack.mcmeta", "assets/minecraft/font/default.json", "assets/minecraft/textures/other/keep.png",
                "assets/minecraft/textures/menus/background.png", "assets/minecraft/textures/menus/shop.png",
                "assets/renlaza/textures/menus/items/ruby.png"), pack.keySet());
        assertEquals("disk", pack.get("assets/minecraft/textures/menus/shop.png"));
        // Worked example: the background at height 200 aligned top gets ascent 200, and shop at
        // height 64 centred gets ascent 32 (64 / 2). They take chars F800 and F801, and bank,
        // which has no image, gets no provider.
        assertEquals("{\"providers\":["
                + "{\"type\":\"bitmap\",\"file\":\"minecraft:menus/background.png\",\"ascent\":200,\"height\":200,\"chars\":[\"\uF800\"]},"
                + "{\"type\":\"bitmap\",\"file\":\"minecraft:menus/shop.png\",\"ascent\":32,\"height\":64,\"chars\":[\"\uF801\"]}]}",
                pack.get("assets/minecraft/font/default.json"));
        // The screen without a PNG is reported, and only it; without Nexo, nothing is said of Nexo's glyphs.
        assertEquals(List.of("[Assets] Missing in resource pack: assets/minecraft/textures/menus/bank.png"),
                warnings.stream().filter(s -> s.contains("Missing") || s.contains("glyph")).toList());
    }

    @Test
    void invalidManifestEndsTheRun() throws IOException {
        JavaPlugin plugin = load("Menus", Map.of());
        Path manifest = plugin.getDataFolder().toPath().resolve("assets.yml");
        Files.createDirectories(manifest.getParent());
        // Each manifest text is paired with a fragment its error message must contain; every case
        // overwrites the same file, so the unspecified order of Map.of does not matter.
        Map<String, String> cases = Map.of(
                "screens: [ { id: shop }, { id: shop } ]", "duplicate screen id 'shop'",
                "screens: [ { id: Shop } ]", "screen id 'Shop' must match",
                "items: [ { material: PAPER } ]", "item id 'null' must match",
                "screens: [ { id: a, height: 0 } ]", "'a' height must be at least 1",
                "background: { height: -1 }", "background height",
                "items: [ { id: ruby, material: '' } ]", "'ruby' has no material",
                "screens: { id: shop }", "Invalid",
                "screens: [ { id: a, vertical: up } ]", "Invalid");
        cases.forEach((text, message) -> {
            try {
                Files.writeString(manifest, text);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The manifest text is the assertion message, so a failing case names itself.
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> run(plugin), text);
            assertTrue(e.getMessage().contains(message), text + " -> " + e.getMessage());
        });
        // None of the invalid manifests got as far as creating the packs folder.
        assertFalse(Files.exists(plugin.getDataFolder().toPath().resolve("packs")));
    }

    @Test
    void classFolderPackFilesAndGlyphCodepoints() throws IOException {
        // This plug-in is loaded from the test class loader rather than from a jar, so its
        // resource folders are read from the test class path.
        JavaPlugin plugin = server.loadPlugin(new PluginDescriptionFile("Glyphs", "1", Consumer.class.getName()), Consumer.class.getClassLoader());
        DefaultResourcePackBuilder builder = new DefaultResourcePackBuilder();
        // The predicate drops paths ending in .skip; the folder assets/absent adds nothing and
        // raises no error.
        PluginResourcePackLoader.addResourceDirectory(plugin, "assets/pack", builder, p -> !p.endsWith(".skip"));
        PluginResourcePackLoader.addResourceDirectory(plugin, "assets/absent", builder, p -> true);
        // Entry paths are relative to the copied folder and keep the order in which they were
        // added.
        assertEquals(List.of("pack.mcmeta", "sub/b.json"), List.copyOf(builder.entryPaths()));

        char heart = AssetManifest.allocateGlyphCodepoint(plugin, "heart");
        char star = AssetManifest.allocateGlyphCodepoint(plugin, "star");
        JavaPlugin other = server.loadPlugin(new PluginDescriptionFile("Other", "1", Consumer.class.getName()), Consumer.class.getClassLoader());
        char otherHeart = AssetManifest.allocateGlyphCodepoint(other, "heart");
        // Three names across two plug-ins get three distinct chars from E000 upward; comparing as
        // a set leaves the order of assignment unchecked.
        assertEquals(Set.of('\uE000', '\uE001', '\uE002'), Set.of(heart, star, otherHeart));
        // Asking again for the same plug-in and name returns the char already given, not a new
        // one.
        assertEquals(heart, AssetManifest.allocateGlyphCodepoint(plugin, "heart"));
        // The allocations are stored in the SDK's own data folder, which is shared by every
        // plug-in that allocates.
        assertTrue(Files.isRegularFile(dir.resolve("server/plugins/RenlazaSDK/glyph-registry.yml")));
    }
}
