/*
 * What a license manager needs for one plugin: the activation token read from bbb_license.key, the
 * dashboard plugin id and the path of the encrypted cache file. The licence server's address is not
 * part of it; HttpLicenseManager reads that setting itself.
 */
package com.renlaza.speawaysdk.license;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Activation settings of one plugin.
 *
 * @param token activation token (the license key)
 * @param pluginId dashboard plugin id
 * @param cacheFile encrypted license cache file
 */
public record LicenseConfig(String token, String pluginId, Path cacheFile) {

    public static LicenseConfig of(String token, String pluginId, Path cacheFile) {
        return new LicenseConfig(
                Objects.requireNonNull(token, "token"),
                Objects.requireNonNull(pluginId, "pluginId"),
                Objects.requireNonNull(cacheFile, "cacheFile"));
    }
}
