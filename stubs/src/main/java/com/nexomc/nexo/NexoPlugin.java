// Nexo stand-in (not the real plug-in): the main class of a plug-in named Nexo, with the font manager that lists its glyphs.
package com.nexomc.nexo;

import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.api.events.resourcepack.NexoPackUploadEvent;
import com.nexomc.nexo.fonts.FontManager;
import com.nexomc.nexo.fonts.Glyph;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import net.kyori.adventure.key.Key;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * On enable and on each reload ({@code /nexo reload all} or {@link #reload()}, main thread): reads
 * items/**&#47;*.yml (id + material) and glyphs/**&#47;*.yml (id + char), builds its own pack from
 * pack/external_packs/*.zip and pack/assets/** with its SHA-1, then fires NexoItemsLoadedEvent, and
 * NexoPackUploadEvent one tick later.
 */
public class NexoPlugin extends JavaPlugin {
    private static volatile NexoPlugin instance;
    private final FontManager fontManager = new FontManager();
    private volatile Map<String, Material> items = Map.of();
    private volatile Map<String, byte[]> pack = Map.of();
    private volatile String packSha1;
    private volatile int reloads;

    /** The enabled plug-in, or null. */
    public static NexoPlugin instance() {
        return instance;
    }

    public FontManager fontManager() {
        return fontManager;
    }

    @Override
    public void onEnable() {
        instance = this;
        getServer().getCommandMap().register("nexo", new Command("nexo") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (args.length > 0 && args[0].equals("reload")) reload();
                return true;
            }
        });
        reload();
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** Loads items, glyphs and the pack again, then fires the loaded and upload events. */
    public void reload() {
        Path root = getDataFolder().toPath();
        try {
            Files.createDirectories(root);
            Map<String, Material> loadedItems = new LinkedHashMap<>();
            yamlEntries(root.resolve("items")).forEach((id, e) -> {
                Material m = Material.matchMaterial(String.valueOf(e.getOrDefault("material", "PAPER")));
                loadedItems.put(id, m == null ? Material.PAPER : m);
            });
            items = loadedItems;
            fontManager.clear();
            yamlEntries(root.resolve("glyphs")).forEach((id, e) -> {
                if (e.get("char") != null) {
                    fontManager.add(new Glyph(id, Key.key(String.valueOf(e.getOrDefault("font", "minecraft:default"))),
                            String.valueOf(e.get("char")), List.of(":" + id + ":")));
                }
            });
            buildPack(root.resolve("pack"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        reloads++;
        Bukkit.getPluginManager().callEvent(new NexoItemsLoadedEvent());
        // The upload of the rebuilt pack finishes later: the next tick.
        Bukkit.getScheduler().runTask(this, () -> Bukkit.getPluginManager().callEvent(new NexoPackUploadEvent()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> yamlEntries(Path dir) throws IOException {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : walk.filter(p -> p.toString().endsWith(".yml")).sorted().toList()) {
                if (new Yaml().load(Files.readString(file, StandardCharsets.UTF_8)) instanceof Map<?, ?> map) {
                    map.forEach((k, v) -> {
                        if (v instanceof Map<?, ?> entry) out.put(String.valueOf(k), (Map<String, Object>) entry);
                    });
                }
            }
        }
        return out;
    }

    private void buildPack(Path packDir) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Path external = packDir.resolve("external_packs");
        if (Files.isDirectory(external)) {
            try (Stream<Path> list = Files.list(external)) {
                for (Path zipFile : list.filter(p -> p.toString().endsWith(".zip")).sorted().toList()) {
                    try (ZipFile zip = new ZipFile(zipFile.toFile())) {
                        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                            if (!e.isDirectory()) entries.put(e.getName(), zip.getInputStream(e).readAllBytes());
                        }
                    }
                }
            }
        }
        Path assets = packDir.resolve("assets");
        if (Files.isDirectory(assets)) {
            try (Stream<Path> walk = Files.walk(assets)) {
                for (Path f : walk.filter(Files::isRegularFile).sorted().toList()) {
                    entries.put("assets/" + assets.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        Files.createDirectories(packDir);
        Files.write(packDir.resolve("pack.zip"), bytes.toByteArray());
        pack = entries;
        try {
            packSha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in glue: the material of a loaded item id, or null. */
    public Material item(String id) {
        return items.get(id);
    }

    /** Stand-in glue: the entries of the pack built last. */
    public Map<String, byte[]> pack() {
        return pack;
    }

    /** Stand-in glue: where players get the pack (the built file) and its SHA-1. */
    public String packUrl() {
        return getDataFolder().toPath().resolve("pack/pack.zip").toUri().toString();
    }

    public String packSha1() {
        return packSha1;
    }

    /** Stand-in glue: how often items, glyphs and the pack were loaded (enable counts). */
    public int reloads() {
        return reloads;
    }
}
