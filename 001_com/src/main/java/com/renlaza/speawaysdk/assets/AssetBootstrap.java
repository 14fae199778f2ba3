/*
 * Runs one plugin's asset publish as a fixed order of steps. The steps are an optional hook,
 * folder preparation, loading and validating assets.yml, and resolving a plan. Then the
 * resource-pack ZIP is built from filtered jar files, an optional on-disk overlay and injected
 * files. Last come a Nexo publish and the convention exports. The plan decides which files the
 * injector supplies and which exports run. The pack build and the publish result gate the later
 * steps. Failures in setup throw, while pack-build and export failures are only logged, so a
 * manifest is still returned. NexoFileChanges brackets the whole run so that Nexo is reloaded at
 * most once at the end.
 */
package com.renlaza.speawaysdk.assets;

import com.renlaza.speawaysdk.resourcepack.impl.DefaultResourcePackBuilder;
import com.renlaza.speawaysdk.resourcepack.impl.PluginResourcePackLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One-call plugin asset publish: inject pack resources, build ZIP, publish to Nexo,
 * export convention Nexo / ItemsAdder artifacts, validate.
 */
public final class AssetBootstrap {

    /**
     * Only static entry points; the class is never instantiated.
     */
    private AssetBootstrap() {
    }

    /**
     * Copies every file from an on-disk resource-pack directory into the pack builder.
     */
    private static int addDirectory(DefaultResourcePackBuilder builder, Path rootDir) throws IOException {
        int[] count = { 0 };
        try (Stream<Path> walk = Files.walk(rootDir)) {
            // Paths are collected into a list first. The walk stream is then closed by
            // try-with-resources before any file is read.
            List<Path> files = walk.filter(Files::isRegularFile).toList();
            for (Path file : files) {
                // Entry names always use forward slashes. For example, "assets\minecraft\a.png" on
                // Windows becomes "assets/minecraft/a.png".
                String relative = rootDir.relativize(file).toString().replace('\\', '/');
                builder.addFile(relative, Files.readAllBytes(file));
                count[0]++;
            }
        }
        return count[0];
    }

    /**
     * Optional hook before SDK asset preparation.
     */
    @FunctionalInterface
    public interface BeforePrepare {

        /**
         * Runs before {@code AssetFolder.prepare}.
         *
         * @param plugin the owning plugin
         * @throws IOException if setup fails
         */
        void run(Plugin plugin) throws IOException;
    }

    /**
     * Runs the full publish pipeline for your plugin, including convention artifact exports.
     */
    public static AssetManifest run(JavaPlugin plugin) {
        // Defaults along the overload chain: no hook, Nexo reload allowed, quiet logs, no runtime
        // overlay directory.
        return run(plugin, null, false);
    }

    /**
     * Runs publish with a pre-prepare hook, full convention exports, and verbose logs off.
     */
    public static AssetManifest run(JavaPlugin plugin, BeforePrepare beforePrepare) {
        return run(plugin, beforePrepare, false);
    }

    /**
     * Runs publish and exports with verbose logs off and no runtime pack overlay.
     */
    public static AssetManifest run(JavaPlugin plugin, BeforePrepare beforePrepare, boolean skipNexoReload) {
        return run(plugin, beforePrepare, skipNexoReload, false);
    }

    /**
     * Full pipeline without a runtime overlay directory.
     */
    public static AssetManifest run(JavaPlugin plugin, BeforePrepare beforePrepare, boolean skipNexoReload, boolean verboseLogs) {
        return run(plugin, beforePrepare, skipNexoReload, verboseLogs, null);
    }

    /**
     * Full pipeline: publish + validate + exports, with optional runtime pack overlay.
     *
     * @param runtimePackDir on-disk directory mirrored onto the pack ZIP after jar bundle (nullable)
     */
    public static AssetManifest run(
            JavaPlugin plugin,
            BeforePrepare beforePrepare,
            boolean skipNexoReload,
            boolean verboseLogs,
            Path runtimePackDir
    ) {
        Objects.requireNonNull(plugin, "plugin");
        // Tracking of Nexo file changes starts before any step can write files.
        NexoFileChanges.begin();
        AssetManifest manifest;
        try {
            manifest = publish(plugin, beforePrepare, skipNexoReload, verboseLogs, runtimePackDir);
        } catch (Throwable e) {
            // Tracking is closed even when publishing throws. No reload is attempted in that case,
            // and the error is rethrown unchanged.
            NexoFileChanges.end();
            throw e;
        }
        // end() is called before the other checks, so tracking always closes, even when
        // skipNexoReload is true.
        if (NexoFileChanges.end() && !skipNexoReload
                && Bukkit.getPluginManager().isPluginEnabled("Nexo")) {
            plugin.getLogger().info("New " + plugin.getName()
                    + " items or pack files for Nexo; reloading Nexo once to load them.");
            NexoPackPublisher.scheduleNexoPackReload(plugin);
        }
        return manifest;
    }

    private static AssetManifest publish(
            JavaPlugin plugin,
            BeforePrepare beforePrepare,
            boolean skipNexoReload,
            boolean verboseLogs,
            Path runtimePackDir
    ) {
        Logger log = plugin.getLogger();
        // The lowercased name is used in the filter prefixes and the reload hint, while the ZIP
        // keeps the original case. For example, "MyPlugin" gives the namespace "myplugin" and the
        // file "MyPlugin.zip".
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);
        String packZipName = plugin.getName() + ".zip";

        try {
            if (beforePrepare != null) {
                beforePrepare.run(plugin);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "[Assets] Plugin-specific asset preparation failed", e);
            // A failing hook stops the whole run as an IllegalStateException.
            throw new IllegalStateException("Plugin-specific asset preparation failed", e);
        }

        try {
            AssetFolder.prepare(plugin);
        } catch (IOException e) {
            log.log(Level.WARNING, "[Assets] Failed to prepare assets directory", e);
            throw new IllegalStateException("Failed to prepare assets directory", e);
        }

        AssetManifest manifest;
        try {
            manifest = AssetManifest.loadOrGenerate(plugin);
        } catch (IllegalStateException e) {
            // IllegalStateException from loading is passed on as is; only IOException is wrapped.
            throw e;
        } catch (IOException e) {
            log.log(Level.WARNING, "[Assets] Failed to load assets.yml", e);
            throw new IllegalStateException("Failed to load assets.yml", e);
        }

        manifest.validate();
        AssetPipelinePlan plan = AssetPipelinePlan.resolve(plugin, manifest, AssetFolder.assetsDir(plugin));

        DefaultResourcePackBuilder builder = new DefaultResourcePackBuilder();
        // This result is used whenever no publish call happens. Glyph export also needs packBuilt,
        // so a failed build still skips it.
        NexoPackPublisher.PublishResult publishResult = new NexoPackPublisher.PublishResult(false, true);
        boolean packBuilt = false;
        try {
            // Jar files under "resource-pack" go in first. The filter drops files the injector
            // will supply itself.
            PluginResourcePackLoader.addResourceDirectory(plugin, "resource-pack", builder,
                    jarResourcePackFilter(plan, namespace));
            // A null, missing or non-directory overlay path is skipped without a message.
            if (runtimePackDir != null && Files.isDirectory(runtimePackDir)) {
                int mirrored = addDirectory(builder, runtimePackDir);
                AssetLog.info(log, verboseLogs, "[Assets] Merged " + mirrored + " runtime pack file(s) from " + runtimePackDir);
            }
            if (plan.runPackInjector()) {
                PackInjector.inject(plugin, manifest, builder, plan, verboseLogs);
            } else {
                log.fine("[Assets] Skipping PackInjector (pack-only / no on-disk Gizmo or convention assets)");
            }
            List packEntries = PackEntryValidator.collect(plan, manifest, plugin, namespace);
            // A false result here means the ZIP is still built, but the Nexo publish is skipped.
            boolean textureInjectionOk = PackTextureValidator.logMissingPackTextures(
                    builder, packEntries, log, verboseLogs);
            // The ZIP is written to the plugin's data folder under "packs".
            Path zipPath = builder.build(plugin.getDataFolder().toPath().resolve("packs"), packZipName);
            manifest.attachPack(zipPath, builder.getPackHash());
            // packBuilt becomes true only after the ZIP is built and attached to the manifest.
            // Every later export checks this flag.
            packBuilt = true;
            AssetLog.info(log, verboseLogs, "[Assets] Resource pack built: " + zipPath);
            if (textureInjectionOk) {
                publishResult = NexoPackPublisher.publish(plugin, zipPath, packEntries, false, verboseLogs);
            } else {
                log.severe("[Assets] Skipping Nexo external pack publish \u2014 fix missing pack entries and reload.");
                publishResult = new NexoPackPublisher.PublishResult(
                        Bukkit.getPluginManager().getPlugin("Nexo") != null, false);
            }
        } catch (Exception e) {
            if (e instanceof IllegalStateException ise) {
                // An IllegalStateException ends the run. Any other exception is logged, and the
                // run goes on with packBuilt false.
                throw ise;
            }
            log.log(Level.WARNING, "[Assets] Resource pack build failed; continuing without pack file", e);
        }

        // Glyphs are exported only when a pack exists and the publish result allows it.
        boolean exportNexoGlyphs = packBuilt && publishResult.shouldExportNexoGlyphs();
        // The warning is shown only when Nexo is present, so setups without Nexo stay quiet.
        if (!exportNexoGlyphs && publishResult.nexoPresent()) {
            log.warning("[Assets] Skipping Nexo glyph export \u2014 textures missing in Nexo external_packs ZIP. Run /"
                    + namespace + " reload then /nexo reload.");
        }
        try {
            if (packBuilt && plan.bundledNexoItems()) {
                BundledNexoYamlPublisher.publish(plugin);
            }
            if (exportNexoGlyphs) {
                NexoExporter.export(plugin, manifest, plan);
            }
            // ItemsAdder export and screen texture deployment need a built pack and at least one
            // of the three plan flags.
            if (packBuilt && (plan.gizmoReady() || plan.injectScreens() || plan.exportConventionItems())) {
                ItemsAdderExporter.export(plugin, manifest);
                ItemsAdderTextureDeployer.deployScreenTextures(plugin, manifest);
            }
        } catch (Exception e) {
            // Export failures are logged and do not throw, so the manifest is still returned.
            log.log(Level.WARNING, "[Assets] Convention export failed", e);
        }

        return manifest;
    }

    private static Predicate<String> jarResourcePackFilter(AssetPipelinePlan plan, String namespace) {
        if (!plan.runPackInjector()) {
            // Without the injector, nothing replaces jar files, so every file is kept.
            return jarName -> true;
        }
        String texturePrefix = "assets/minecraft/textures/" + namespace + "/";
        String renlazaItemsPrefix = "assets/renlaza/textures/" + namespace + "/items/";
        String defaultFontJar = "assets/minecraft/font/default.json";
        return jarName -> {
            if (plan.injectDefaultFontJson() && defaultFontJar.equals(jarName)) {
                return false;
            }
            // For namespace "myplugin", this drops only
            // "assets/minecraft/textures/myplugin/background.png".
            if (plan.gizmoReady() && jarName.equals(texturePrefix + "background.png")) {
                return false;
            }
            // startsWith also matches subfolders, so every PNG anywhere under the namespace
            // texture folder is dropped.
            if (plan.injectScreens() && jarName.startsWith(texturePrefix) && jarName.endsWith(".png")) {
                return false;
            }
            // All files under the namespace items folder are dropped, whatever their type.
            if (plan.injectConventionItems() && jarName.startsWith(renlazaItemsPrefix)) {
                return false;
            }
            return true;
        };
    }
}
