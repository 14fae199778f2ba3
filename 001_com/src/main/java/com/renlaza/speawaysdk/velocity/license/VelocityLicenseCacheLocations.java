/*
 * Where a Velocity plugin keeps its license cache: <dataDirectory>/.renlaza/licenses/<id>.cache.
 * Older versions kept it as <dataDirectory>/<id>.cache; that legacy file is deleted when found.
 */
package com.renlaza.speawaysdk.velocity.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * License cache paths of a Velocity plugin.
 */
public final class VelocityLicenseCacheLocations {

    private static final Logger LOG = Logger.getLogger(VelocityLicenseCacheLocations.class.getName());

    private VelocityLicenseCacheLocations() {
        throw new AssertionError("VelocityLicenseCacheLocations is a static utility");
    }

    public static Path resolveCacheFile(Path dataDirectory, String pluginId) {
        return dataDirectory.resolve(".renlaza").resolve("licenses").resolve(pluginId + ".cache");
    }

    public static void deleteLegacyCacheIfPresent(Path dataDirectory, String pluginId) {
        try {
            Files.deleteIfExists(dataDirectory.resolve(pluginId + ".cache"));
        } catch (IOException e) {
            LOG.warning("[License] Could not delete legacy license cache: " + e.getMessage());
        }
    }
}
