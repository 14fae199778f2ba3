/*
 * Reads a Velocity plugin's license key: <dataDirectory>/bbb_license.key, else the bbb_license.key
 * resource of the plugin's class loader, trimmed. Without a key it logs one SEVERE line and returns
 * a placeholder of 64 zeros, so the flow goes on and ends in the server's refusal.
 */
package com.renlaza.speawaysdk.velocity.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Reads {@code bbb_license.key} for a Velocity plugin.
 */
public final class VelocityBbbLicenseReader {

    private static final String FILE_NAME = "bbb_license.key";

    private VelocityBbbLicenseReader() {
        throw new AssertionError("VelocityBbbLicenseReader is a static utility");
    }

    public static String read(ClassLoader classLoader, Path dataDirectory, String pluginKey, Logger logger) {
        Path file = dataDirectory.resolve(FILE_NAME);
        String key = null;
        try {
            if (Files.isRegularFile(file)) {
                key = Files.readString(file, StandardCharsets.UTF_8).trim();
            } else {
                try (InputStream in = classLoader.getResourceAsStream(FILE_NAME)) {
                    if (in != null) {
                        key = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    }
                }
            }
        } catch (IOException e) {
            logger.warning("[License] Could not read " + FILE_NAME + " of " + pluginKey + ": " + e.getMessage());
        }
        if (key == null || key.isEmpty()) {
            logger.severe("[License] No license key for " + pluginKey + ": put your key in " + file);
            return "0".repeat(64);
        }
        return key;
    }
}
