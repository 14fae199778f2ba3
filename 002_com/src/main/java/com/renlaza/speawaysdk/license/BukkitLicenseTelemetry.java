/*
 * Collects a one-shot description of the running server into a LicenseTelemetry record: network
 * mode, plugin id and version, server name, MOTD, online player count, server version and the
 * license port. snapshot is the only entry point and reads live server state on every call. A null
 * MOTD or a null plugin id becomes an empty string. The server name is taken from the first
 * server.properties, among several candidate locations, that has a non-blank server-name; when
 * none has one, Bukkit.getName() is used.
 */
package com.renlaza.speawaysdk.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds server telemetry snapshots for license activate/verify.
 */
public final class BukkitLicenseTelemetry {

    private BukkitLicenseTelemetry() {
        throw new AssertionError("BukkitLicenseTelemetry is a static utility");
    }

    public static LicenseTelemetry snapshot(JavaPlugin plugin, String pluginId, int licensePort) {
        String rawMotd = plugin.getServer().getMotd();
        String motd = rawMotd != null ? rawMotd : "";
        String serverName = resolveServerName(plugin);
        int playerCount = Bukkit.getOnlinePlayers().size();
        return new LicenseTelemetry(
                NetworkModeDetector.detect(),
                pluginId != null ? pluginId : "",
                plugin.getPluginMeta().getVersion(),
                serverName,
                motd,
                playerCount,
                Bukkit.getVersion(),
                licensePort);
    }

    /**
     * Walks the candidates in order and returns the first non-blank server-name, trimmed. Missing
     * or unreadable files are skipped. A RuntimeException while building the path list, or no
     * match at all, yields Bukkit.getName().
     */
    private static String resolveServerName(JavaPlugin plugin) {
        List<Path> candidates;
        try {
            candidates = candidateServerPropertyPaths(plugin);
        } catch (RuntimeException e) {
            return Bukkit.getName();
        }
        for (Path path : candidates) {
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                Properties properties = new Properties();
                properties.load(reader);
                String name = properties.getProperty("server-name");
                if (name != null && !name.isBlank()) {
                    return name.trim();
                }
            } catch (IOException ignored) {
                // Try next candidate path.
            }
        }
        return Bukkit.getName();
    }

    /**
     * Order matters because the first hit wins: the working directory, then the world container,
     * then two levels above the absolute data folder (/srv/mc/plugins/Foo gives /srv/mc). The same
     * file can appear more than once and is then simply read again.
     */
    private static List<Path> candidateServerPropertyPaths(JavaPlugin plugin) {
        List<Path> candidates = new ArrayList<>();
        candidates.add(Path.of("server.properties"));
        candidates.add(plugin.getServer().getWorldContainer().toPath().resolve("server.properties"));
        Path dataFolderParent = plugin.getDataFolder().toPath().toAbsolutePath().getParent();
        if (dataFolderParent != null) {
            Path serverRoot = dataFolderParent.getParent();
            if (serverRoot != null) {
                candidates.add(serverRoot.resolve("server.properties"));
            }
        }
        return candidates;
    }
}
