/*
 * Tells, for telemetry only, whether this Paper server sits behind a proxy: "proxied" when
 * spigot.yml turns on bungeecord or paper-global.yml turns on velocity forwarding in the working
 * directory, else "standalone". The label has no effect on any license result.
 */
package com.renlaza.speawaysdk.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Detects the network mode reported in license telemetry.
 */
public final class NetworkModeDetector {

    private static final Pattern BUNGEECORD = Pattern.compile("(?m)^\\s*bungeecord:\\s*true\\s*$");
    private static final Pattern VELOCITY = Pattern.compile("(?m)^\\s*velocity:\\s*\\R\\s*enabled:\\s*true\\s*$");

    private NetworkModeDetector() {
        throw new AssertionError("NetworkModeDetector is a static utility");
    }

    public static String detect() {
        return matches(Path.of("spigot.yml"), BUNGEECORD)
                || matches(Path.of("config", "paper-global.yml"), VELOCITY) ? "proxied" : "standalone";
    }

    private static boolean matches(Path file, Pattern pattern) {
        try {
            return Files.isRegularFile(file) && pattern.matcher(Files.readString(file, StandardCharsets.UTF_8)).find();
        } catch (IOException e) {
            return false;
        }
    }
}
