/*
 * Reads a Paper plugin's license key: <dataFolder>/bbb_license.key, else the bbb_license.key
 * resource in the plugin jar, trimmed. Without a key it logs one SEVERE line and returns a
 * placeholder of 64 zeros, so the flow goes on and ends in the server's refusal.
 */
package com.renlaza.speawaysdk.license;

import com.renlaza.speawaysdk.core.PluginBase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads {@code bbb_license.key}.
 */
public final class BbbLicenseReader {

    static final String FILE_NAME = "bbb_license.key";
    static final String MISSING_KEY = "0".repeat(64);

    private BbbLicenseReader() {
        throw new AssertionError("BbbLicenseReader is a static utility");
    }

    public static String read(PluginBase plugin) {
        Path file = plugin.getDataFolder().toPath().resolve(FILE_NAME);
        String key = null;
        try {
            if (Files.isRegularFile(file)) {
                key = Files.readString(file, StandardCharsets.UTF_8).trim();
            } else {
                try (InputStream in = plugin.getResource(FILE_NAME)) {
                    if (in != null) {
                        key = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    }
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[License] Could not read " + FILE_NAME + ": " + e.getMessage());
        }
        if (key == null || key.isEmpty()) {
            plugin.getLogger().severe("[License] No license key: put your key in " + file);
            return MISSING_KEY;
        }
        return key;
    }
}
