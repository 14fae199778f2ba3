/*
 * Holds the single process-wide hologram registry and global animation registry, which bootstrap
 * creates and shutdown tears down. bootstrap prepares the data folders and copies legacy records.
 * It then loads animations.yml and wires the placeholder resolver, region guard and YAML store
 * into the registry. Finally it spawns holograms, starts animations and registers listeners. The
 * accessors and reloadAnimations throw IllegalStateException until bootstrap has run. shutdown
 * clears both fields, so bootstrap may be called again afterwards.
 */
package com.renlaza.speawaysdk.hologram;

import com.renlaza.speawaysdk.hologram.animation.AnimationManager;
import com.renlaza.speawaysdk.hologram.animation.global.GlobalAnimationRegistry;
import com.renlaza.speawaysdk.hologram.animation.global.YamlGlobalAnimationLoader;
import com.renlaza.speawaysdk.hologram.api.HologramRegistry;
import com.renlaza.speawaysdk.hologram.config.HologramConfig;
import com.renlaza.speawaysdk.hologram.impl.HologramRegistryImpl;
import com.renlaza.speawaysdk.hologram.integration.WorldGuardRegionGuard;
import com.renlaza.speawaysdk.hologram.interaction.HologramInteractionListener;
import com.renlaza.speawaysdk.hologram.interaction.HologramPlayerLifecycleListener;
import com.renlaza.speawaysdk.hologram.placeholder.PlaceholderResolver;
import com.renlaza.speawaysdk.hologram.store.impl.YamlHologramStore;
import com.renlaza.speawaysdk.messaging.BungeeCordMessenger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Lifecycle bootstrap for the YAML-only hologram platform.
 */
public final class HologramPlatform {

    /**
     * Non-null from the end of registry construction in bootstrap until shutdown. The bootstrap
     * guard and isInitialized test only this field.
     */
    private static volatile HologramRegistryImpl registry;
    private static volatile GlobalAnimationRegistry globalAnimations;

    private HologramPlatform() {
    }

    public static void bootstrap(
            @NotNull Plugin plugin,
            @NotNull Path hologramDataRoot,
            @NotNull HologramConfig config) {
        // Only registry is checked. If bootstrap threw before the registry was built,
        // globalAnimations may already be set and a retry is still allowed.
        if (registry != null) {
            throw new IllegalStateException("Hologram platform is already initialized");
        }

        // Directory failures are only logged, and bootstrap carries on. Later steps then meet the
        // missing folder on their own terms.
        try {
            Files.createDirectories(hologramDataRoot);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not create hologram data root: " + hologramDataRoot);
        }

        Path holoDir = hologramDataRoot.resolve("holograms");
        try {
            Files.createDirectories(holoDir);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not create hologram storage directory: " + holoDir);
        }

        // Runs after the holograms folder is created and before the store and registry are built,
        // so copied files are already in place for them.
        migrateLegacyRenlazaSdkData(plugin, hologramDataRoot);

        // Stored in the static field first, so the placeholder resolver, AnimationManager and
        // reloadAnimations all work on this same object.
        globalAnimations = YamlGlobalAnimationLoader.load(plugin, hologramDataRoot.resolve("animations.yml"));
        PlaceholderResolver placeholders = new PlaceholderResolver(globalAnimations);
        WorldGuardRegionGuard regionGuard = new WorldGuardRegionGuard(plugin, config);

        registry = new HologramRegistryImpl(
                plugin,
                new YamlHologramStore(hologramDataRoot),
                placeholders,
                regionGuard,
                config
        );
        // The registry spawns and starts before the animation manager starts. Global animation
        // views are refreshed only after animations run, all using the same placeholders and
        // globalAnimations.
        registry.spawnAll();
        registry.startPlatform();
        AnimationManager.getInstance().start(plugin, placeholders, globalAnimations, registry);
        registry.refreshGlobalAnimationViews();

        // The shutdown method unregisters the outgoing channel named BungeeCord if it is
        // registered.
        BungeeCordMessenger.ensureOutgoingChannel(plugin);

        plugin.getServer().getPluginManager().registerEvents(new HologramInteractionListener(registry), plugin);
        plugin.getServer().getPluginManager().registerEvents(new HologramPlayerLifecycleListener(registry), plugin);
        plugin.getLogger().fine("Hologram platform ready (storage=" + holoDir + ", animations="
                + globalAnimations.size() + ").");
    }

    public static void shutdown() {
        if (registry == null) {
            return;
        }
        // The plugin comes from the live registry, so shutdown needs no argument.
        Plugin plugin = registry.plugin();
        if (plugin.getServer().getMessenger().isOutgoingChannelRegistered(plugin, "BungeeCord")) {
            plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "BungeeCord");
        }
        // Animations stop before the registry shuts down. The fields are cleared last, so
        // isInitialized stays true until teardown has finished.
        AnimationManager.getInstance().stop();
        registry.shutdown();
        registry = null;
        globalAnimations = null;
    }

    public static void reloadAnimations(@NotNull Plugin plugin, @NotNull Path path) throws IOException {
        // Each volatile field is read once into a local. A concurrent shutdown clearing them
        // cannot then cause a null between the check and the use.
        HologramRegistryImpl live = registry;
        GlobalAnimationRegistry anims = globalAnimations;
        if (live == null || anims == null) {
            throw new IllegalStateException("Hologram platform is not initialized");
        }
        // The same registry object is reloaded in place. Views are refreshed only if the reload
        // returns normally.
        YamlGlobalAnimationLoader.reload(plugin, anims, path);
        live.refreshGlobalAnimationViews();
    }

    /**
     * Returns the implementation typed as the public HologramRegistry interface.
     */
    public static @NotNull HologramRegistry registry() {
        HologramRegistryImpl live = registry;
        if (live == null) {
            throw new IllegalStateException("Hologram platform is not initialized");
        }
        return live;
    }

    public static @NotNull GlobalAnimationRegistry globalAnimations() {
        GlobalAnimationRegistry anims = globalAnimations;
        if (anims == null) {
            throw new IllegalStateException("Hologram platform is not initialized");
        }
        return anims;
    }

    public static boolean isInitialized() {
        return registry != null;
    }

    /**
     * Copies legacy per-hologram YAML files from the old RenlazaSDK shared holograms folder
     * when the target folder holds no YAML files yet.
     */
    private static void migrateLegacyRenlazaSdkData(@NotNull Plugin plugin, @NotNull Path targetDataRoot) {
        // If the legacy plugin is not loaded, or has no holograms folder, there is nothing to
        // migrate.
        Plugin legacy = plugin.getServer().getPluginManager().getPlugin("RenlazaSDK");
        if (legacy == null) {
            return;
        }
        Path legacyDir = legacy.getDataFolder().toPath().resolve("holograms");
        Path targetDir = targetDataRoot.resolve("holograms");
        if (!Files.isDirectory(legacyDir)) {
            return;
        }
        try {
            boolean targetHasData;
            if (Files.isDirectory(targetDir)) {
                try (Stream<Path> list = Files.list(targetDir)) {
                    // Only entries ending in .yml count. A target folder holding only other files
                    // still receives the migration.
                    targetHasData = list.anyMatch(p -> p.toString().endsWith(".yml"));
                }
            } else {
                targetHasData = false;
                Files.createDirectories(targetDir);
            }
            if (targetHasData) {
                return;
            }
            try (Stream<Path> list = Files.list(legacyDir)) {
                // Each legacy .yml file is copied under its own name with REPLACE_EXISTING. A
                // failed copy is logged and the rest continue. For example, a.yml and b.yml in the
                // legacy folder become a.yml and b.yml in the empty target.
                list.filter(p -> p.toString().endsWith(".yml"))
                        .forEach(src -> {
                            try {
                                Files.copy(
                                        src,
                                        targetDir.resolve(src.getFileName()),
                                        StandardCopyOption.REPLACE_EXISTING
                                );
                            } catch (IOException e) {
                                plugin.getLogger().warning("Legacy hologram migrate failed for " + src + ": "
                                        + e.getMessage());
                            }
                        });
            }
            // Logged whenever listing succeeds, even if some copies failed or no .yml files were
            // found.
            plugin.getLogger().info("Migrated legacy hologram records from RenlazaSDK to " + targetDir);
        } catch (IOException e) {
            // Listing or directory-creation failures skip the whole migration, and bootstrap
            // continues.
            plugin.getLogger().warning("Legacy hologram migration skipped: " + e.getMessage());
        }
    }
}
