// ItemsAdder stand-in (not the real plug-in): the API class the SDK probes and asks to reload; it lives only in the ItemsAdder plug-in's own jar, never on the SDK's class path.
package dev.lone.itemsadder.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The main class of the plug-in named ItemsAdder. On enable and on {@link #reloadPackAndMerged()}
 * it reads contents/&lt;folder&gt;/*.yml: {@code info.namespace}, {@code items} (id and
 * {@code resource.material}, kept as CustomStacks keyed &lt;namespace&gt;:&lt;id&gt;) and
 * {@code font_images} (id and path).
 */
public class ItemsAdder extends JavaPlugin {
    private static volatile ItemsAdder instance;
    private static volatile Map<String, Material> items = Map.of();
    private static volatile Map<String, String> fontImages = Map.of();
    private static volatile int reloads;

    @Override
    public void onEnable() {
        instance = this;
        reloadPackAndMerged();
    }

    @Override
    public void onDisable() {
        instance = null;
        items = Map.of();
        fontImages = Map.of();
        reloads = 0;
    }

    /** Reads the contents folders again. */
    public static void reloadPackAndMerged() {
        ItemsAdder plugin = instance;
        if (plugin == null) return;
        Map<String, Material> loadedItems = new LinkedHashMap<>();
        Map<String, String> loadedImages = new LinkedHashMap<>();
        Path contents = plugin.getDataFolder().toPath().resolve("contents");
        try {
            Files.createDirectories(contents);
            try (Stream<Path> walk = Files.walk(contents)) {
                for (Path file : walk.filter(p -> p.toString().endsWith(".yml")).sorted().toList()) {
                    if (!(new Yaml().load(Files.readString(file, StandardCharsets.UTF_8)) instanceof Map<?, ?> root)) continue;
                    String ns = root.get("info") instanceof Map<?, ?> info ? String.valueOf(info.get("namespace")) : "";
                    if (root.get("items") instanceof Map<?, ?> map) {
                        map.forEach((id, v) -> {
                            Object res = v instanceof Map<?, ?> item ? item.get("resource") : null;
                            Object mat = res instanceof Map<?, ?> r ? r.get("material") : null;
                            Material m = mat == null ? null : Material.matchMaterial(String.valueOf(mat));
                            loadedItems.put(ns + ":" + id, m == null ? Material.PAPER : m);
                        });
                    }
                    if (root.get("font_images") instanceof Map<?, ?> map) {
                        map.forEach((id, v) -> loadedImages.put(ns + ":" + id,
                                v instanceof Map<?, ?> image ? String.valueOf(image.get("path")) : null));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        items = loadedItems;
        fontImages = loadedImages;
        reloads++;
    }

    static Material item(String namespacedId) {
        return items.get(namespacedId);
    }

    /** Stand-in glue: the loaded font images, &lt;namespace&gt;:&lt;id&gt; to texture path. */
    public static Map<String, String> fontImages() {
        return fontImages;
    }

    /** Stand-in glue: the loaded item ids, &lt;namespace&gt;:&lt;id&gt;. */
    public static java.util.Set<String> itemIds() {
        return items.keySet();
    }

    /** Stand-in glue: how often the contents were read (enable counts). */
    public static int reloads() {
        return reloads;
    }
}
