/*
 * Reads animations.yml into a GlobalAnimationRegistry. Each top-level key names an animation with
 * a list of frames and an interval in ticks (default 20); keys without frames are skipped. load is
 * used at start: a missing file gives an empty registry and a bad one an empty registry plus a
 * warning. reload refills an existing registry and throws IOException for a missing or bad file,
 * leaving the registry as it was.
 */
package com.renlaza.speawaysdk.hologram.animation.global;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class YamlGlobalAnimationLoader {

    private YamlGlobalAnimationLoader() {
    }

    public static @NotNull GlobalAnimationRegistry load(@NotNull Plugin plugin, @NotNull Path path) {
        GlobalAnimationRegistry registry = new GlobalAnimationRegistry();
        if (!Files.exists(path)) {
            return registry;
        }
        try {
            reload(plugin, registry, path);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not load hologram animations from " + path + ": " + e.getMessage());
        }
        return registry;
    }

    public static void reload(@NotNull Plugin plugin, @NotNull GlobalAnimationRegistry registry, @NotNull Path path)
            throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(path));
        } catch (InvalidConfigurationException e) {
            throw new IOException("Invalid animations file " + path + ": " + e.getMessage(), e);
        }
        Map<String, GlobalAnimationRegistry.Animation> loaded = new LinkedHashMap<>();
        for (String name : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(name);
            if (section == null) {
                continue;
            }
            List<String> frames = section.getStringList("frames");
            if (frames.isEmpty()) {
                continue;
            }
            loaded.put(name, new GlobalAnimationRegistry.Animation(Math.max(1, section.getInt("interval", 20)), frames));
        }
        registry.replace(loaded);
    }
}
