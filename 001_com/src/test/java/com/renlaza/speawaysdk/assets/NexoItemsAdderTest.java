/*
 * Exercises how the SDK publishes packs, glyphs and items to Nexo and ItemsAdder, along with its
 * pack builder, its HTTP pack server and its deploy hooks. start creates a server under a
 * temporary folder and loads the SDK from target/classes, keeping its class loader in sdk.
 * consumer and itemsAdder pack jars through jar and enable them, and capture hooks loggers so that
 * records at WARNING or above go into the shared log. SDK methods that depend on ItemsAdder are
 * reached by name through call and inv, which pass through invoke; run drives AssetBootstrap.run
 * this way inside server.call. server.tick advances time to fire delayed reloads, and yaml reads
 * the published files back for comparison.
 */
package com.renlaza.speawaysdk.assets;

import static org.junit.jupiter.api.Assertions.*;

import com.nexomc.nexo.NexoPlugin;
import com.renlaza.speawaysdk.item.NexoItemsLoaded;
import com.renlaza.speawaysdk.itemsadder.ItemsAdderConventionPublisher;
import com.renlaza.speawaysdk.nexo.FontBaseConfig;
import com.renlaza.speawaysdk.nexo.GlyphFolderRule;
import com.renlaza.speawaysdk.nexo.ItemFolderRule;
import com.renlaza.speawaysdk.nexo.NexoConventionPublisher;
import com.renlaza.speawaysdk.resourcepack.impl.DefaultResourcePackBuilder;
import com.renlaza.speawaysdk.resourcepack.impl.NexoPackHook;
import com.renlaza.speawaysdk.resourcepack.impl.ResourcePackServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/**
 * The asset pipeline with Nexo and ItemsAdder. The SDK is loaded as the plug-in it is (target/classes,
 * its own class loader), so that it sees ItemsAdder only when that plug-in's jar is loaded; consumer
 * calls that depend on it go through that loader.
 */
class NexoItemsAdderTest {
    /** The main class of the consumer plug-ins. */
    public static class Consumer extends JavaPlugin {
    }

    @TempDir Path dir;
    PaperServer server;
    /**
     * Set once per test in start; call looks up every class name through this loader.
     */
    ClassLoader sdk;
    Path plugins;
    /**
     * A thread-safe list shared by every logger passed to capture; each line is the level, a
     * space, then the message.
     */
    final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() {
        server = PaperServer.start(dir.resolve("server"));
        plugins = dir.resolve("server/plugins");
        // Only the class loader of the loaded SDK plug-in is kept; the plug-in itself is found
        // again by name where a test needs it.
        sdk = server.loadPlugin(Path.of("target/classes")).getClass().getClassLoader();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    JavaPlugin nexo() {
        // Nexo is loaded from the test class loader with NexoPlugin as its main class and enabled
        // straight away.
        JavaPlugin nexo = server.loadPlugin(new PluginDescriptionFile("Nexo", "1", NexoPlugin.class.getName()), NexoPlugin.class.getClassLoader());
        server.enable(nexo);
        return nexo;
    }

    /** The ItemsAdder stand-in as a plug-in jar of its own, from the classes the stubs jar leaves out. */
    Plugin itemsAdder() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("plugin.yml", "name: ItemsAdder\nversion: 1\nmain: dev.lone.itemsadder.api.ItemsAdder\n".getBytes());
        // The classes are read from the stubs module's build output, relative to the working
        // folder, and only the dev/lone subtree is copied.
        Path classes = Path.of("../stubs/target/classes");
        try (Stream<Path> walk = Files.walk(classes.resolve("dev/lone"))) {
            for (Path f : walk.filter(Files::isRegularFile).toList()) {
                // Paths are made relative to the classes folder and backslashes become slashes, so
                // the names are valid zip entry names on any OS.
                entries.put(classes.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
            }
        }
        Plugin ia = server.loadPlugin(jar("ItemsAdder", entries));
        server.enable(ia);
        return ia;
    }

    /** A consumer plug-in jar (own loader) with the given files; enabled, its log captured. */
    JavaPlugin consumer(String name, Map<String, String> files) throws IOException {
        // The class's resource path, used both to read its bytes and as its entry name in the jar.
        String main = Consumer.class.getName().replace('.', '/') + ".class";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("plugin.yml", ("name: " + name + "\nmain: " + Consumer.class.getName() + "\nversion: 1\n").getBytes());
        try (InputStream in = Consumer.class.getResourceAsStream("/" + main)) {
            entries.put(main, in.readAllBytes());
        }
        files.forEach((k, v) -> entries.put(k, v.getBytes(StandardCharsets.UTF_8)));
        // The plug-in is enabled before capture runs, so anything it logs while enabling does not
        // reach the log list.
        JavaPlugin plugin = (JavaPlugin) server.loadPlugin(jar(name, entries));
        server.enable(plugin);
        capture(plugin.getLogger());
        return plugin;
    }

    Path jar(String name, Map<String, byte[]> entries) throws IOException {
        Path jar = dir.resolve(name + ".jar");
        // Resources close in reverse order, so the zip stream finishes its central directory
        // before the file stream closes.
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return jar;
    }

    void capture(Logger logger) {
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) log.add(r.getLevel() + " " + r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
    }

    /** A public static SDK method, called through the SDK plug-in's loader. */
    Object call(String type, String method, Object... args) throws Exception {
        // getMethods includes inherited public methods; the first static method with a matching
        // name and argument count wins, so same-arity overloads are not told apart.
        for (Method m : Class.forName("com.renlaza.speawaysdk." + type, true, sdk).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && Modifier.isStatic(m.getModifiers())) {
                return invoke(m, null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A public instance method of an object the SDK returned. */
    static Object inv(Object target, String method, Object... args) throws Exception {
        // Only methods declared on interfaces, walked up through each superclass, are searched, so
        // a public method that exists only on the implementing class is not found.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                for (Method m : i.getMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) return invoke(m, target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // A checked or runtime exception from the target is rethrown as itself, so
            // assertThrows and callers see the real type; Errors stay wrapped.
            throw e.getCause() instanceof Exception x ? x : e;
        }
    }

    void run(JavaPlugin plugin, boolean skipNexoReload) {
        // Arguments in order: the plug-in, null, the skip flag, then true, matching the
        // four-parameter run called in AssetBootstrapTest.
        server.call(() -> call("assets.AssetBootstrap", "run", plugin, null, skipNexoReload, true));
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> yaml(Path file) throws IOException {
        // SnakeYAML returns null for an empty document, so callers would get a null map.
        return new Yaml().load(Files.readString(file));
    }

    static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    @SuppressWarnings("unchecked")
    static Optional<ItemStack> resolve(Object registry, String id) throws Exception {
        return (Optional<ItemStack>) inv(registry, "resolve", id);
    }

    @Test
    void nexoPublishReloadsOnceThenItemsResolve() throws Exception {
        NexoPlugin nexo = (NexoPlugin) nexo();
        Path items = plugins.resolve("Nexo/items");
        write(items.resolve("old/menus.yml"), "stale: {}\n");
        write(items.resolve("other.yml"), "ruby:\n  material: STONE\n");
        JavaPlugin menus = consumer("menus", Map.of("resource-pack/pack.mcmeta", "{}",
                "nexo/menus.yml", "ruby:\n  material: DIAMOND\n"));
        Path data = menus.getDataFolder().toPath();
        write(data.resolve("assets.yml"), "screens: [ { id: shop, height: 32 } ]\n");
        write(data.resolve("assets/screens/shop.png"), "v1");
        AtomicInteger itemsLoaded = new AtomicInteger();
        // Subscribing returns true here because Nexo is present; the glyph test shows it returns
        // false before Nexo is loaded.
        assertEquals(true, call("item.NexoItemsLoaded", "subscribe", menus, (Runnable) itemsLoaded::incrementAndGet));

        run(menus, true); // asked to skip the reload: files are written, Nexo is not reloaded
        server.tick(40);
        // After 40 ticks the reload count is still 1, while the zip and item files below were
        // still copied.
        assertEquals(1, nexo.reloads());
        assertArrayEquals(Files.readAllBytes(data.resolve("packs/menus.zip")),
                Files.readAllBytes(plugins.resolve("Nexo/pack/external_packs/menus.zip")));
        // The consumer's jar item file is copied to Nexo/items/renlaza under the plug-in's name,
        // and the earlier copy under old is deleted.
        assertEquals("ruby:\n  material: DIAMOND\n", Files.readString(items.resolve("renlaza/menus.yml")));
        assertFalse(Files.exists(items.resolve("old/menus.yml")));
        // The id ruby also exists in other.yml, so one warning names that file; the copy still
        // goes ahead.
        assertEquals(List.of("WARNING [Assets] Nexo item id 'ruby' of menus is also defined in " + items.resolve("other.yml")), log);
        // Height 32 with no vertical gives ascent 16 (32 / 2), the same centring seen in the font
        // test; the first screen gets F801.
        assertEquals(Map.of("shop", Map.of("texture", "menus/shop", "ascent", 16, "height", 32, "char", "\uF801",
                "font", "minecraft:default")), yaml(plugins.resolve("Nexo/glyphs/renlaza/menus.yml")));

        // A changed pack: one reload 20 ticks on, then the uploaded pack goes to the online player.
        write(data.resolve("assets/screens/shop.png"), "v2");
        PaperPlayer alex = server.join("Alex");
        run(menus, false);
        // No reload by tick 19, one by tick 24: the changed pack reloads Nexo once, after a delay
        // of about 20 ticks.
        server.tick(19);
        assertEquals(1, nexo.reloads());
        server.tick(5);
        assertEquals(2, nexo.reloads());
        // The items-loaded subscriber fired once over both runs.
        assertEquals(1, itemsLoaded.get());
        assertEquals(List.of(nexo.packUrl() + " " + nexo.packSha1()), alex.resourcePacks());
        assertTrue(nexo.pack().containsKey("assets/minecraft/textures/menus/shop.png"));

        run(menus, false); // nothing changed (the target zip is kept): no reload
        server.tick(40);
        assertEquals(2, nexo.reloads());

        Object registry = call("item.CustomItemRegistryFactory", "create", Logger.getLogger("test"));
        assertEquals("NEXO", inv(registry, "activeProvider").toString());
        assertEquals(Material.DIAMOND, resolve(registry, "Nexo:ruby").orElseThrow().getType());
        // An id with no prefix, an unknown Nexo id and the ItemsAdder prefix all resolve empty,
        // while the prefix nexo matches whether written Nexo or nexo.
        for (String unknown : List.of("ruby", "nexo:gold", "itemsadder:menus:ruby")) {
            assertEquals(Optional.empty(), resolve(registry, unknown), unknown);
        }
        assertEquals(Optional.of("\uF801"), inv(registry, "resolveGlyph", "shop"));
        // idFromItem maps a resolved Nexo item back to its bare id.
        assertEquals(Optional.of("ruby"), call("item.impl.NexoItemResolver", "idFromItem", resolve(registry, "nexo:ruby").get()));
    }

    @Test
    void sdkStartPublishesItsOwnPackToNexo() throws Exception {
        nexo();
        // The SDK was loaded in start but is enabled only here, after Nexo, and with its logger
        // already captured.
        Plugin renlaza = server.getPluginManager().getPlugin("RenlazaSDK");
        capture(renlaza.getLogger());
        server.enable(renlaza);
        assertEquals(List.of(), log.stream().filter(l -> l.contains("[Assets]")).toList());
        // The SDK's own pack holds just its pack.mcmeta and the space font sp.json.
        assertEquals(Set.of("pack.mcmeta", "assets/renlaza/font/cv/sp.json"),
                AssetBootstrapTest.zip(plugins.resolve("Nexo/pack/external_packs/RenlazaSDK.zip")).keySet());
    }

    @Test
    void packWithoutStructureSkipsGlyphExport() throws Exception {
        nexo();
        // This jar has neither pack.mcmeta nor the screen texture.
        JavaPlugin bare = consumer("bare", Map.of("resource-pack/assets/bare/a.json", "{}"));
        write(bare.getDataFolder().toPath().resolve("assets.yml"), "screens: [ { id: shop } ]\n");
        run(bare, false);
        // A missing screen texture is SEVERE and stops the Nexo publish; the glyph export is then
        // skipped too, so no glyph file is written.
        assertEquals(List.of("SEVERE [Assets] Missing in resource pack: assets/minecraft/textures/bare/shop.png",
                "SEVERE [Assets] Skipping Nexo external pack publish \u2014 fix missing pack entries and reload.",
                "WARNING [Assets] Skipping Nexo glyph export \u2014 textures missing in Nexo external_packs ZIP. Run /bare reload then /nexo reload."), log);
        assertFalse(Files.exists(plugins.resolve("Nexo/glyphs/renlaza/bare.yml")));
        log.clear();
        write(bare.getDataFolder().toPath().resolve("assets.yml"), "screens: []\n");
        run(bare, false);
        // With no screens at all, the run still stops, now on the missing pack.mcmeta.
        assertEquals(List.of("SEVERE [Assets] Nexo external pack ZIP missing pack.mcmeta",
                "WARNING [Assets] Skipping Nexo glyph export \u2014 textures missing in Nexo external_packs ZIP. Run /bare reload then /nexo reload."), log);
    }

    @Test
    @SuppressWarnings("unchecked")
    void bothInstalledExportToItemsAdderAndResolveEachPrefix() throws Exception {
        Plugin ia = itemsAdder();
        nexo();
        JavaPlugin shop = consumer("Shop", Map.of("resource-pack/pack.mcmeta", "{}"));
        Path data = shop.getDataFolder().toPath();
        write(data.resolve("assets.yml"), """
                screens: [ { id: menu, height: 64, vertical: top } ]
                items:
                  - { id: blade, material: IRON_SWORD, attack-damage: 7.5, attack-speed: 1.6 }
                  - { id: twig, display-name: 'A "twig"', lore: [dry], attack-damage: 0.5, attack-speed: 1.0 }
                  - { id: gem, attack-speed: 2.0 }
                """);
        for (String png : List.of("screens/menu", "items/blade", "items/twig", "items/gem")) {
            write(data.resolve("assets/" + png + ".png"), png);
        }
        run(shop, false);

        Path contents = plugins.resolve("ItemsAdder/contents/renlaza");
        Map<String, Object> fonts = yaml(contents.resolve("shop_font_images.yml"));
        assertEquals(Map.of("namespace", "renlaza"), fonts.get("info"));
        // Height 64 aligned top gives scale_ratio 64 and y_position 64 (the full height, as ascent
        // equals height for top), with symbol F801.
        assertEquals(Map.of("menu", Map.of("path", "shop/screens/menu.png", "scale_ratio", 64, "y_position", 64,
                "symbol", "\uF801", "show_in_gui", false)), fonts.get("font_images"));
        assertEquals("screens/menu", Files.readString(contents.resolve("textures/shop/screens/menu.png")));
        Map<String, Map<String, Object>> items = (Map<String, Map<String, Object>>) yaml(contents.resolve("shop_items.yml")).get("items");
        // blade keeps its manifest material, and its texture is listed as item/blade.
        assertEquals(Map.of("material", "IRON_SWORD", "generate", true, "textures", List.of("item/blade")), items.get("blade").get("resource"));
        // Traced values: attack-damage 7.5 becomes damage 6 and 0.5 becomes 0; attack-speed 1.6 is
        // NORMAL, 1.0 is SLOW and 2.0 is FAST; gem gives no damage, so that key is absent.
        assertEquals(Map.of("sword", Map.of("damage", 6, "attack_speed", "NORMAL")), items.get("blade").get("specific_properties"));
        assertEquals(Map.of("sword", Map.of("damage", 0, "attack_speed", "SLOW")), items.get("twig").get("specific_properties"));
        assertEquals(Map.of("sword", Map.of("attack_speed", "FAST")), items.get("gem").get("specific_properties"));
        assertEquals("A \"twig\"", items.get("twig").get("display_name"));
        assertEquals(List.of("dry"), items.get("twig").get("lore"));

        // ItemsAdder's classes come from their own jar's loader, so its static methods are called
        // through reflection on the plug-in's class.
        ia.getClass().getMethod("reloadPackAndMerged").invoke(null);
        assertEquals(Map.of("renlaza:menu", "shop/screens/menu.png"), ia.getClass().getMethod("fontImages").invoke(null));
        // 25 ticks pass before the registry is built, so work scheduled after the run has already
        // taken place.
        server.tick(25);
        Object registry = call("item.CustomItemRegistryFactory", "create", Logger.getLogger("test"));
        // With both providers present the registry reports MULTI, and each prefix reaches its own
        // provider (itemsadder:namespace:id, nexo:id).
        assertEquals("MULTI", inv(registry, "activeProvider").toString());
        assertEquals(Material.IRON_SWORD, resolve(registry, "itemsadder:renlaza:blade").orElseThrow().getType());
        assertEquals(Material.IRON_SWORD, resolve(registry, "nexo:blade").orElseThrow().getType());
        assertEquals(Optional.empty(), resolve(registry, "itemsadder:renlaza:none"));
    }

    @Test
    void glyphDesignIsSeededOnceAndPublishedWithAllocatedChars() throws Exception {
        JavaPlugin glyphs = server.loadPlugin(new PluginDescriptionFile("Glyphs", "1", Consumer.class.getName()), Consumer.class.getClassLoader());
        server.enable(glyphs);
        Path design = glyphs.getDataFolder().toPath().resolve("design/glyphs.yml");
        Path published = plugins.resolve("Nexo/glyphs/renlaza/glyphs.yml");
        // Without Nexo the publish writes no design file, and subscribing reports false.
        NexoGlyphPublisher.publish(glyphs, "design/glyphs.yml", "design/glyphs.yml");
        assertFalse(Files.exists(design));
        assertFalse(NexoItemsLoaded.subscribe(glyphs, () -> { }));

        nexo();
        // Once Nexo is present, the design file is seeded and the published glyphs get E000 and
        // E001 in turn.
        NexoGlyphPublisher.publish(glyphs, "design/glyphs.yml", "design/glyphs.yml");
        assertTrue(Files.readString(design).contains("star:"));
        assertEquals(Map.of("heart", Map.of("texture", "glyphs:ui/heart", "height", 9, "char", "\uE000"),
                "star", Map.of("texture", "glyphs:ui/star", "ascent", 7, "char", "\uE001")), yaml(published));

        // Once the design is edited down to star with a new texture, heart disappears from the
        // published file, star keeps its char E001 and its ascent is gone.
        Files.writeString(design, "star:\n  texture: glyphs:ui/star2\n");
        NexoGlyphPublisher.publish(glyphs, "design/glyphs.yml", "design/glyphs.yml");
        assertEquals(Map.of("star", Map.of("texture", "glyphs:ui/star2", "char", "\uE001")), yaml(published));
    }

    @Test
    void conventionPublishersWriteOneEntryPerJarPng() throws Exception {
        JavaPlugin plugin = server.loadPlugin(new PluginDescriptionFile("Conv", "1", Consumer.class.getName()), Consumer.class.getClassLoader());
        server.enable(plugin);
        // The numbers 10, 20 and 0xF800 reappear below as the background glyph's ascent, height
        // and char F800.
        FontBaseConfig base = new FontBaseConfig(true, "minecraft:ui/bg", 10, 20, 0xF800);
        GlyphFolderRule rule = new GlyphFolderRule("icons.yml", "design/icons", base, "myns", "ui", 8, 9);
        NexoConventionPublisher.PublishResult glyphs = NexoConventionPublisher.publishGlyphs(plugin, rule, NexoConventionPublisher.PublishOptions.defaults());
        Path glyphFile = plugins.resolve("Nexo/glyphs/renlaza/icons.yml");
        // The count 2 covers the two PNGs heart and star, not the background glyph; Nexo is not
        // yet loaded at this point.
        assertEquals(new NexoConventionPublisher.PublishResult(glyphFile, 2, true, false), glyphs);
        assertEquals(Map.of("welcomepro_background", Map.of("texture", "minecraft:ui/bg", "ascent", 10, "height", 20,
                        "font", "minecraft:default", "char", "\uF800"),
                "heart", Map.of("texture", "myns:ui/heart", "ascent", 8, "height", 9),
                "star", Map.of("texture", "myns:ui/star", "ascent", 8, "height", 9)), yaml(glyphFile));
        // The space font gives chars F801, F802 and F803 advances of -1, -2 and -4.
        assertEquals("{\"providers\":[{\"type\":\"space\",\"advances\":{\"\\uf801\":-1,\"\\uf802\":-2,\"\\uf803\":-4}}]}\n",
                Files.readString(glyphFile.resolveSibling("welcomepro_space_advances.json")));

        NexoPlugin nexo = (NexoPlugin) nexo();
        ItemFolderRule items = new ItemFolderRule("icons.yml", "design/icons", "PAPER", "item/generated", "myns", "items");
        // With withReload, one tick later the reload count goes from 1 to 2, and the item star
        // then resolves.
        NexoConventionPublisher.PublishResult itemResult = NexoConventionPublisher.publishItems(plugin, items, NexoConventionPublisher.PublishOptions.withReload());
        assertEquals(2, itemResult.entryCount());
        assertTrue(itemResult.nexoPluginPresent());
        assertEquals(Map.of("itemname", "heart", "material", "PAPER", "Pack", Map.of("parent_model", "item/generated",
                "textures", "myns:items/heart")), yaml(itemResult.outputFile()).get("heart"));
        server.tick(1);
        assertEquals(2, nexo.reloads());
        assertEquals(Material.PAPER, NexoPlugin.instance().item("star"));

        // Publishing font images works without ItemsAdder installed; the file is written under
        // ItemsAdder/contents in the rule's namespace.
        ItemsAdderConventionPublisher.PublishResult ia = ItemsAdderConventionPublisher.publishFontImages(plugin, rule, null);
        assertEquals(plugins.resolve("ItemsAdder/contents/myns/" + ItemsAdderConventionPublisher.DEFAULT_FONT_IMAGES_YAML), ia.outputFile());
        assertEquals(List.of(2, true, false), List.of(ia.entryCount(), ia.writeOk(), ia.itemsAdderPluginPresent()));
        // scale_ratio 9 is the rule's height and y_position 8 is its ascent; the path drops the
        // namespace.
        assertEquals(Map.of("path", "ui/heart.png", "scale_ratio", 9, "y_position", 8, "show_in_gui", false),
                ((Map<?, ?>) yaml(ia.outputFile()).get("font_images")).get("heart"));
    }

    @Test
    void packBuilderWritesTheSameBytesForTheSameInput() throws Exception {
        Path ns = dir.resolve("ns");
        write(ns.resolve("models/a.json"), "{}");
        DefaultResourcePackBuilder first = new DefaultResourcePackBuilder();
        // No hash exists until a build has run.
        assertNull(first.getPackHash());
        // A second addFile on the same path replaces the bytes but keeps the entry's first
        // position; the namespace folder lands under assets/mcs.
        first.addFile("pack.mcmeta", "old".getBytes()).addNamespace("mcs", ns).addFile("pack.mcmeta", "new".getBytes());
        assertEquals(List.of("pack.mcmeta", "assets/mcs/models/a.json"), List.copyOf(first.entryPaths()));
        assertArrayEquals("new".getBytes(), first.entry("pack.mcmeta"));
        Path a = first.build(dir.resolve("a"), "x.zip");
        ZipEntry fixed = new ZipEntry("t");
        // Both sides of the time check go through ZipEntry's own setTime and getTime, so the
        // conversion of zip timestamps does not break the comparison.
        fixed.setTime(315_532_800_000L); // 1980-01-01
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(a.toFile())) {
            assertTrue(java.util.Collections.list(zip.entries()).stream().allMatch(e -> e.getTime() == fixed.getTime()));
        }
        DefaultResourcePackBuilder second = new DefaultResourcePackBuilder();
        second.addFile("pack.mcmeta", "new".getBytes()).addNamespace("mcs", ns);
        Path b = second.build(dir.resolve("b"), "x.zip");
        // Two builders given the same final input write byte-identical zips.
        assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(b));
        // The hash is the lowercase hex SHA-1 of the built file's bytes.
        assertEquals(sha1(Files.readAllBytes(a)), first.getPackHash());
        assertTrue(first.getPackHash().matches("[0-9a-f]{40}"));
        // An upper-case .ZIP name is rejected before any output folder is created.
        assertThrows(IllegalArgumentException.class, () -> second.build(dir.resolve("c"), "x.ZIP"));
        assertFalse(Files.exists(dir.resolve("c")));
    }

    @Test
    void packServerServesAndSendsThePack() throws Exception {
        JavaPlugin plugin = server.loadPlugin(new PluginDescriptionFile("Host", "1", Consumer.class.getName()), Consumer.class.getClassLoader());
        server.enable(plugin);
        int port;
        // Binding port 0 makes the OS pick a free port, which is released at once for the pack
        // server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path zip = dir.resolve("p.zip");
        Files.writeString(zip, "one");
        ResourcePackServer host = new ResourcePackServer(plugin, "127.0.0.1", port);
        host.setBuiltInHttpEnabled(true);
        host.setSendToPlayers(true);
        host.start(zip, "h1");
        HttpClient http = HttpClient.newHttpClient();
        HttpRequest get = HttpRequest.newBuilder(URI.create(host.getPackUrl())).build();
        try {
            HttpResponse<String> response = http.send(get, HttpResponse.BodyHandlers.ofString());
            assertEquals(List.of(200, "application/zip", "one"),
                    List.of(response.statusCode(), response.headers().firstValue("Content-Type").orElse(""), response.body()));
            // A player who joins is sent the pack URL (host, port, /pack) together with the hash.
            assertEquals(List.of("http://127.0.0.1:" + port + "/pack h1"), server.join("Alex").resourcePacks());

            Files.writeString(zip, "two");
            // After reload the same URL serves the new bytes.
            host.reload(zip, "h2");
            assertEquals("two", http.send(get, HttpResponse.BodyHandlers.ofString()).body());
            // With an external pack set, players who join later get that URL and hash instead.
            host.setExternalPack("https://cdn.example/p.zip", "h3");
            assertEquals(List.of("https://cdn.example/p.zip h3"), server.join("Bea").resourcePacks());
        } finally {
            host.stop();
        }
        // After stop, nothing listens on the port any more.
        assertThrows(ConnectException.class, () -> HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()));
    }

    @Test
    void hooksDeployThePackAndReloadOnce() throws Exception {
        // With neither Nexo nor ItemsAdder loaded, the registry provider is NONE and the
        // ItemsAdder hook reports unavailable.
        Object none = call("item.CustomItemRegistryFactory", "create", Logger.getLogger("test"));
        assertEquals("NONE", inv(none, "activeProvider").toString());
        assertEquals(false, call("resourcepack.impl.ItemsAdderPackHook", "isAvailable"));
        Plugin ia = itemsAdder();
        NexoPlugin nexo = (NexoPlugin) nexo();
        assertEquals(true, call("resourcepack.impl.ItemsAdderPackHook", "isAvailable"));
        assertTrue(NexoPackHook.isAvailable());

        Path zip = new DefaultResourcePackBuilder().addFile("pack.mcmeta", "{}".getBytes()).build(dir, "Menus.zip");
        Path nexoDir = plugins.resolve("Nexo/pack/external_packs");
        write(nexoDir.resolve("Menus.zip"), "old");
        // The old Menus.zip is overwritten with the built pack, and Nexo's reload count rises from
        // 1 to 2.
        server.run(() -> NexoPackHook.deployAndReload(zip, nexoDir));
        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(nexoDir.resolve("Menus.zip")));
        assertEquals(2, nexo.reloads());
        Path iaDir = dir.resolve("ia");
        // The ItemsAdder hook is reached through the SDK loader; it copies into ia, which did not
        // exist beforehand.
        server.call(() -> call("resourcepack.impl.ItemsAdderPackHook", "deployAndReload", zip, iaDir));
        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(iaDir.resolve("Menus.zip")));
        assertEquals(2, ia.getClass().getMethod("reloads").invoke(null));

        // A missing pack is only a warning: nothing copied, no reload.
        Logger hookLog = Logger.getLogger(NexoPackHook.class.getName());
        capture(hookLog);
        // Deploying a zip that does not exist only logs one warning; the reload count stays at 2.
        server.run(() -> NexoPackHook.deployAndReload(dir.resolve("none.zip"), nexoDir));
        assertEquals(2, nexo.reloads());
        assertEquals(List.of("WARNING Failed to deploy pack to Nexo"), log);
    }
}
