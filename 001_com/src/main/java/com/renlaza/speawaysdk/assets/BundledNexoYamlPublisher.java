/*
 * Copies a plugin's bundled resource "nexo/<lowercased name>.yml" into the Nexo renlaza items
 * folder, but only when a plugin named Nexo is loaded and the resource exists. Before writing, the
 * YAML's top-level ids and the items folder's parent go to NexoItemIdGuard.resolveConflicts so
 * that clashes with other item files are handled first. The write goes through NexoFileChanges, so
 * identical content leaves the file untouched and a change is flagged only inside an open change
 * window.
 */
package com.renlaza.speawaysdk.assets;

import com.renlaza.speawaysdk.nexo.NexoWorkspace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Publishes a plugin's bundled Nexo item YAML into the Nexo items workspace.
 */
final class BundledNexoYamlPublisher {

    private BundledNexoYamlPublisher() {
    }

    /**
     * The resource path inside the plugin jar; the caller passes the already lowercased name.
     */
    static String bundledResourcePath(String pluginName) {
        return "nexo/" + pluginName + ".yml";
    }

    static void publish(JavaPlugin plugin) {
        if (Bukkit.getPluginManager().getPlugin("Nexo") == null) {
            return;
        }
        // Locale.ROOT keeps the file name the same whatever the server's default locale.
        String pluginName = plugin.getName().toLowerCase(Locale.ROOT);
        String bundledPath = bundledResourcePath(pluginName);
        Logger logger = plugin.getLogger();
        try (InputStream in = plugin.getResource(bundledPath)) {
            // A plugin without a bundled file publishes nothing and creates no folders.
            if (in == null) {
                return;
            }
            byte[] yaml = in.readAllBytes();
            Path targetDir = NexoWorkspace.itemsRenlaza(plugin.getServer().getPluginsFolder().toPath());
            Path target = targetDir.resolve(pluginName + ".yml");
            Files.createDirectories(target.getParent());
            // Resolve id conflicts with other Nexo item files before writing.
            NexoItemIdGuard.resolveConflicts(logger, targetDir.getParent(), target,
                    NexoItemIdGuard.topLevelIds(new String(yaml, StandardCharsets.UTF_8)),
                    plugin.getName());
            // The write happens after conflict resolution, so the guard sees the previous target
            // content.
            NexoFileChanges.write(target, yaml);
            logger.fine("[Assets] Published bundled Nexo items to " + target);
        } catch (IOException e) {
            // I/O failures are logged and not rethrown, so plugin startup goes on.
            logger.log(Level.WARNING, "[Assets] Failed to publish bundled Nexo items from " + bundledPath, e);
        }
    }
}
