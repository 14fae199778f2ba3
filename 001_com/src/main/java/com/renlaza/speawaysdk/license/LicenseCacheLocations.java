/*
 * Where a Paper plugin keeps its license cache: <dataFolder>/.renlaza/licenses/<id>.cache. Older
 * versions kept it as <dataFolder>/<id>.cache; that legacy file is deleted when found.
 */
package com.renlaza.speawaysdk.license;

import com.renlaza.speawaysdk.core.PluginBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * License cache paths of a Paper plugin.
 */
public final class LicenseCacheLocations {

    private LicenseCacheLocations() {
        throw new AssertionError("LicenseCacheLocations is a static utility");
    }

    public static Path resolveCacheFile(PluginBase plugin, String pluginId) {
        return plugin.getDataFolder().toPath().resolve(".renlaza").resolve("licenses").resolve(pluginId + ".cache");
    }

    public static Path legacyPluginDataCache(PluginBase plugin, String pluginId) {
        return plugin.getDataFolder().toPath().resolve(pluginId + ".cache");
    }

    public static void deleteLegacyCacheIfPresent(PluginBase plugin, String pluginId) {
        try {
            Files.deleteIfExists(legacyPluginDataCache(plugin, pluginId));
        } catch (IOException e) {
            plugin.getLogger().warning("[License] Could not delete legacy license cache: " + e.getMessage());
        }
    }
}
