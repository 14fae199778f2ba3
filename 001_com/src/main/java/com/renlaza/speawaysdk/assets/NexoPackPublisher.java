/*
 * Copies a plugin's generated resource-pack ZIP into Nexo's external packs folder under the
 * plugin's name, then reopens the copy to check that it holds the expected texture entries, or,
 * when none are expected, basic pack structure. The outcome becomes a PublishResult that tells the
 * caller whether glyphs may be exported to Nexo. Old leftovers are deleted before each copy. A
 * successful check can also schedule one debounced console reload of Nexo; after that reload, a
 * one-shot listener resends Nexo's pack to online players once the rebuilt pack has been uploaded.
 * Reload and resend state are static and shared by every caller.
 */
package com.renlaza.speawaysdk.assets;

import com.renlaza.speawaysdk.item.impl.NexoItemResolver;
import com.renlaza.speawaysdk.nexo.NexoWorkspace;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Installs the generated pack into Nexo's <code>external_packs</code> so Nexo includes it in the
 * pack it serves, validates the copied ZIP and optionally schedules a {@code nexo reload all}.
 */
final class NexoPackPublisher {

    /**
     * Old file name deleted from the owner's packs folder by purgeLegacyArtifacts.
     */
    private static final String LEGACY_PACK_ZIP = "renlaza-pack.zip";
    /**
     * Old hash-file suffix, used only by purgeLegacyArtifacts.
     */
    private static final String LEGACY_HASH_SUFFIX = ".renlaza-pack-hash";

    private NexoPackPublisher() {}

    /**
     * texturesPresent is set only when the copied ZIP passed validation, or set to true when Nexo
     * is absent because there is nothing to validate against.
     */
    record PublishResult(boolean nexoPresent, boolean texturesPresent) {
        /**
         * Glyphs are exported unless Nexo is installed and the pack failed: (false, x) gives true,
         * (true, true) gives true, (true, false) gives false.
         */
        boolean shouldExportNexoGlyphs() {
            return !nexoPresent || texturesPresent;
        }
    }

    /**
     * Takes the reload choice from the owner's config and the required entries from the manifest.
     */
    static PublishResult publish(Plugin owner, Path sourcePack, AssetManifest manifest) {
        return publish(owner, sourcePack, requiredPackZipEntryPaths(owner.getName().toLowerCase(Locale.ROOT), manifest),
                shouldReloadAfterPublish(owner));
    }

    static PublishResult publish(Plugin owner, Path sourcePack, AssetManifest manifest, boolean scheduleReload) {
        return publish(owner, sourcePack,
                requiredPackZipEntryPaths(owner.getName().toLowerCase(Locale.ROOT), manifest),
                scheduleReload);
    }

    /**
     * Same as the five-argument form, with verbose logging off.
     */
    static PublishResult publish(Plugin owner, Path sourcePack, List<String> requiredEntryPaths, boolean scheduleReload) {
        return publish(owner, sourcePack, requiredEntryPaths, scheduleReload, false);
    }

    static PublishResult publish(Plugin owner, Path sourcePack, List<String> requiredEntryPaths,
                                  boolean scheduleReload, boolean verbose) {
        // With no source file, nexoPresent still reports Nexo's state. When Nexo is installed the
        // result is (true, false), so glyph export is switched off.
        if (sourcePack == null || !Files.isRegularFile(sourcePack)) {
            // No source pack to publish.
            return new PublishResult(Bukkit.getPluginManager().getPlugin("Nexo") != null, false);
        }

        // With Nexo absent nothing is copied, and (false, true) leaves glyph export enabled.
        if (Bukkit.getPluginManager().getPlugin("Nexo") == null) {
            return new PublishResult(false, true);
        }

        Path serverRoot = owner.getServer().getPluginsFolder().toPath();
        // Nexo is loaded but its data folder is missing, so the result is reported as a failed
        // publish.
        if (!Files.isDirectory(NexoWorkspace.nexoRoot(serverRoot))) {
            owner.getLogger().warning("[Assets] Nexo data folder not found; skipping Nexo external pack publish");
            return new PublishResult(true, false);
        }

        String namespace = owner.getName().toLowerCase(Locale.ROOT);
        // The ZIP keeps the plugin name's original case, while namespace is lower-cased. For a
        // plugin named "Menus" this writes Menus.zip.
        String publishZipName = owner.getName() + ".zip";
        Logger log = owner.getLogger();

        try {
            // Runs before the copy; the purge keeps namespace.zip when it is the publish target.
            purgeLegacyArtifacts(owner, serverRoot, namespace);

            Path externalPacks = NexoWorkspace.externalPacks(serverRoot);
            Files.createDirectories(externalPacks);
            Path packZipDest = externalPacks.resolve(publishZipName);
            NexoFileChanges.copy(sourcePack, packZipDest);
            AssetLog.info(log, verbose, "[Assets] Published Nexo external pack: " + packZipDest);

            // With an empty list this is always true, so the structural check below makes the
            // decision instead.
            boolean exportGlyphs = zipContainsEntries(packZipDest, requiredEntryPaths);
            if (exportGlyphs && requiredEntryPaths.isEmpty()) {
                exportGlyphs = zipPackOnlySanity(packZipDest, log);
            }
            if (exportGlyphs) {
                AssetLog.info(log, verbose, "[Assets] Nexo external pack validation passed (" + requiredEntryPaths.size() + " entries)");
            } else {
                // Reopens the ZIP once per required entry so that every missing path gets its own
                // log line.
                for (String entry : requiredEntryPaths) {
                    if (!zipContainsEntry(packZipDest, entry)) {
                        log.severe("[Assets] Missing in Nexo external pack ZIP: " + entry);
                    }
                }
            }

            log.fine("[Assets] Nexo external pack has default.json: "
                    + zipContainsEntry(packZipDest, "assets/minecraft/font/default.json")
                    + " (scheduleReload=" + scheduleReload + ")");

            // A pack that failed validation is never reloaded into Nexo.
            if (exportGlyphs && scheduleReload) {
                scheduleNexoPackReload(owner);
            }

            return new PublishResult(true, exportGlyphs);
        } catch (IOException e) {
            log.log(Level.WARNING, "[Assets] Failed to publish pack to Nexo external_packs", e);
            return new PublishResult(true, false);
        }
    }

    /**
     * Paths are relative to the assets root. For namespace "menus" with a background and a screen
     * "shop", this gives minecraft/textures/menus/background.png and
     * minecraft/textures/menus/shop.png. The returned list cannot be modified.
     */
    static List<String> requiredMinecraftTexturePaths(String namespace, AssetManifest manifest) {
        List<String> paths = new ArrayList<>();
        if (manifest.getBackground() != null) {
            paths.add("minecraft/textures/" + namespace + "/background.png");
        }
        for (AssetManifest.ScreenAsset screen : manifest.getScreens()) {
            paths.add("minecraft/textures/" + namespace + "/" + screen.id() + ".png");
        }
        return List.copyOf(paths);
    }

    /**
     * Adds the "assets/" prefix so the paths compare directly with ZIP entry names, for example
     * assets/minecraft/textures/menus/shop.png.
     */
    static List<String> requiredPackZipEntryPaths(String namespace, AssetManifest manifest) {
        List<String> paths = new ArrayList<>();
        for (String minecraft : requiredMinecraftTexturePaths(namespace, manifest)) {
            paths.add("assets/" + minecraft);
        }
        return List.copyOf(paths);
    }

    /**
     * An empty list returns true without opening the file. Otherwise every entry must match
     * exactly, and the first missing one returns false.
     */
    static boolean zipContainsEntries(Path zipPath, List<String> requiredEntryPaths) throws IOException {
        if (requiredEntryPaths.isEmpty()) {
            return true;
        }
        Set<String> entries = zipEntryNames(zipPath);
        for (String required : requiredEntryPaths) {
            if (!entries.contains(required)) {
                return false;
            }
        }
        return true;
    }

    static boolean zipContainsEntry(Path zipPath, String requiredEntryPath) throws IOException {
        return zipEntryNames(zipPath).contains(requiredEntryPath);
    }

    /** Fallback when no required entry paths are given. */
    private static boolean zipPackOnlySanity(Path zipPath, Logger log) throws IOException {
        // Both checks are logged before the combined result is returned, so a pack missing both
        // gets two severe lines.
        Set<String> names = zipEntryNames(zipPath);
        boolean hasMeta = names.contains("pack.mcmeta");
        boolean hasAssets = names.stream().anyMatch(n -> n.startsWith("assets/"));
        if (!hasMeta) {
            log.severe("[Assets] Nexo external pack ZIP missing pack.mcmeta");
        }
        if (!hasAssets) {
            log.severe("[Assets] Nexo external pack ZIP missing assets/ entries");
        }
        return hasMeta && hasAssets;
    }

    /**
     * Streams the whole archive on every call and keeps only file entries. Names are stored as
     * written in the ZIP, so matching is exact and case-sensitive.
     */
    private static Set<String> zipEntryNames(Path zipPath) throws IOException {
        Set<String> names = new HashSet<>();
        try (InputStream in = Files.newInputStream(zipPath);
             ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
                zis.closeEntry();
            }
        }
        return names;
    }

    /**
     * Deletes earlier output for this namespace: ZIPs, folders and hash markers in Nexo's external
     * packs, texture folders under Nexo's pack assets, and staging files in the owner's packs
     * folder. Missing targets are skipped, and the first IOException ends the purge.
     */
    private static void purgeLegacyArtifacts(Plugin owner, Path serverRoot, String namespace) throws IOException {
        Path externalPacks = NexoWorkspace.externalPacks(serverRoot);
        Path legacy = externalPacks.resolve(namespace + ".zip"), target = externalPacks.resolve(owner.getName() + ".zip");
        if (Files.exists(legacy) && !(Files.exists(target) && Files.isSameFile(legacy, target))) Files.delete(legacy);
        deleteRecursively(externalPacks.resolve(namespace));
        Files.deleteIfExists(externalPacks.resolve(namespace + "." + LEGACY_HASH_SUFFIX));
        Files.deleteIfExists(externalPacks.resolve(namespace + LEGACY_HASH_SUFFIX));

        deleteRecursively(NexoWorkspace.packAssets(serverRoot).resolve("minecraft").resolve("textures").resolve(namespace));
        deleteRecursively(NexoWorkspace.packAssets(serverRoot).resolve("renlaza").resolve("textures").resolve(namespace));

        Path renlazaRoot = owner.getDataFolder().toPath().resolve("packs");
        deleteRecursively(renlazaRoot.resolve(".nexo-staging"));
        Files.deleteIfExists(renlazaRoot.resolve(LEGACY_PACK_ZIP));
        Files.deleteIfExists(renlazaRoot.resolve(namespace + LEGACY_HASH_SUFFIX));
    }

    /**
     * Owners that are not a JavaPlugin never reload, and the config key defaults to false.
     */
    private static boolean shouldReloadAfterPublish(Plugin owner) {
        if (owner instanceof JavaPlugin java) {
            return java.getConfig().getBoolean("nexo.reload-after-publish", false);
        }
        return false;
    }

    // One pending reload; publishes in quick succession coalesce into a single
    // `nexo reload all` 20 ticks after the last one.
    private static final Object RELOAD_LOCK = new Object();
    /**
     * Read and written only while holding RELOAD_LOCK, both here and inside the scheduled task.
     */
    private static BukkitTask pendingReload;

    /**
     * Debounce: each call cancels any pending task and schedules a new one. Publishes at tick 0
     * and tick 10 produce a single reload at tick 30.
     */
    static void scheduleNexoPackReload(Plugin owner) {
        // With Nexo absent there is nothing to reload.
        if (Bukkit.getPluginManager().getPlugin("Nexo") == null) {
            return;
        }
        Plugin nexoPlugin = Bukkit.getPluginManager().getPlugin("Nexo");
        synchronized (RELOAD_LOCK) {
            // Each publish pushes the pending reload back.
            if (pendingReload != null) {
                pendingReload.cancel();
            }
            owner.getLogger().fine("[Assets] Scheduling nexo reload all in 20 ticks.");
            // The task is owned by Nexo, so the reload and the resend run under Nexo's scheduler.
            pendingReload = Bukkit.getScheduler().runTaskLater(nexoPlugin, () -> {
                // The pending reference is cleared before the command runs, so a publish made
                // during the reload schedules a fresh one instead of cancelling a task that has
                // already finished.
                synchronized (RELOAD_LOCK) {
                    pendingReload = null;
                }
                long reloadStartedAt = System.currentTimeMillis();
                // The result only says whether a command handler accepted the command. It does not
                // say whether the reload succeeded.
                boolean dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "nexo reload all");
                owner.getLogger().fine("[Assets] Nexo reload " + (dispatched ? "dispatched" : "failed") + ".");
                if (dispatched) {
                    // Once the rebuilt pack has been uploaded, send it again to online players.
                    resendWhenUploaded(nexoPlugin, owner.getLogger(), reloadStartedAt);
                }
            }, 20L);
        }
    }

    // At most one upload-triggered resend may be armed at a time.
    private static final AtomicBoolean RESEND_ARMED = new AtomicBoolean();

    /**
     * Arms a ONE-SHOT resend of Nexo's pack to every online player, fired from
     * Nexo's {@code NexoPackUploadEvent}. Reflective because the Nexo classes are looked up
     * at runtime. Unregisters after the first upload or after 2400 ticks, whichever comes
     * first. No-op (without arming) when the classes or methods are absent.
     */
    private static void resendWhenUploaded(Plugin nexoPlugin, Logger log, long reloadStartedAt) {
        Class<?> eventClass = NexoItemResolver.nexoClass("com.nexomc.nexo.api.events.resourcepack.NexoPackUploadEvent").orElse(null);
        Class<?> nexoPack = NexoItemResolver.nexoClass("com.nexomc.nexo.api.NexoPack").orElse(null);
        // The Event check makes the unchecked cast below sound. If either class is missing,
        // nothing is armed.
        if (eventClass == null || nexoPack == null || !Event.class.isAssignableFrom(eventClass)) {
            return;
        }
        // Only the caller that flips the flag from false to true arms a listener. Later reloads
        // reuse the resend that is already armed.
        if (!RESEND_ARMED.compareAndSet(false, true)) {
            return; // a resend is already armed for an earlier reload's upload
        }
        Method sendPack;
        try {
            sendPack = nexoPack.getMethod("sendPack", Player.class);
        } catch (NoSuchMethodException e) {
            // No listener was registered, so the flag is released to let a later reload try again.
            RESEND_ARMED.set(false);
            return;
        }
        // An empty listener whose only purpose is to be a handle that unregisterAll can later
        // remove.
        Listener holder = new Listener() { };
        @SuppressWarnings("unchecked")
        Class<? extends Event> uploadEvent = (Class<? extends Event>) eventClass;
        // MONITOR priority lets the listener observe the upload after other handlers have run.
        Bukkit.getPluginManager().registerEvent(uploadEvent, holder, EventPriority.MONITOR,
                (listener, event) -> {
                    // Events that are not the upload type fall through untouched.
                    if (!uploadEvent.isInstance(event)) {
                        return;
                    }
                    // Unregistering and releasing the flag before the resend makes sure only the
                    // first upload triggers it, and lets a new reload arm again.
                    HandlerList.unregisterAll(listener);
                    RESEND_ARMED.set(false);
                    // Off the async upload thread: a resend is Bukkit API work.
                    Bukkit.getScheduler().runTask(nexoPlugin, () -> {
                        int sent = 0;
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            try {
                                // The target is null, so sendPack is called as a static method. A
                                // failure for one player skips that player without stopping the
                                // loop.
                                sendPack.invoke(null, online);
                                sent++;
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                                // Skip players the resend fails for.
                            }
                        }
                        if (sent > 0) {
                            log.fine("[Assets] Reloaded Nexo pack sent again to " + sent
                                    + " online player(s) (" + (System.currentTimeMillis() - reloadStartedAt)
                                    + " ms after the reload).");
                        }
                    });
                }, nexoPlugin);
        // If no upload arrives within the window, drop the listener.
        Bukkit.getScheduler().runTaskLater(nexoPlugin, () -> {
            // Unregisters only if this arming's listener is still registered after 2400 ticks. When
            // the upload fired first, it is already gone, and a later reload's arming is left alone.
            if (HandlerList.getRegisteredListeners(nexoPlugin).stream().anyMatch(l -> l.getListener() == holder)) {
                HandlerList.unregisterAll(holder);
                RESEND_ARMED.set(false);
            }
        }, 2400L);
    }

    /**
     * Reverse path order deletes children before their parents, so each directory is already empty
     * when it is removed. An IOException inside the stream is wrapped so it can leave the lambda,
     * then rethrown as the original exception.
     */
    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

}
