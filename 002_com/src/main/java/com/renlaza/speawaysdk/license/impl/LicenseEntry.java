/*
 * Starts the license flow for a plugin and reports back through one callback on the primary
 * thread, except when the runtime guard rejects the plugin. Dev artifacts skip the network
 * entirely and receive an active "dev" result. Otherwise the SDK jar integrity check and the
 * runtime guard gate the flow: the first failure yields an invalid result, while the second
 * returns without any callback. When both pass, a LicenseBootstrap resolves the port and runs
 * activation or verify. A one-minute watchdog logs a warning if no answer arrives, and a valid
 * result registers the plugin with PluginGuard before the caller sees it.
 */
package com.renlaza.speawaysdk.license.impl;

import com.renlaza.speawaysdk.build.DevBuildMarker;
import com.renlaza.speawaysdk.core.PluginBase;
import com.renlaza.speawaysdk.guard.PluginGuard;
import com.renlaza.speawaysdk.license.BukkitLicenseTelemetry;
import com.renlaza.speawaysdk.license.LicenseCacheLocations;
import com.renlaza.speawaysdk.license.LicenseConfig;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseStatus;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for plugins to start license activation after the plugin is enabled, via
 * {@link #scheduleWhenReady(PluginBase, String, int, Consumer)}. The server port is resolved when the server is
 * ready; the first activate/verify is scheduled as a Bukkit task when needed.
 */
public final class LicenseEntry {

    private LicenseEntry() {
        throw new AssertionError("LicenseEntry is a static utility");
    }

    /**
     * Schedules license activation when the server port can be resolved (dev builds complete on the next tick).
     *
     * @param plugin Bukkit/Spigot {@link PluginBase} instance (must not be null)
     * @param dashboardPluginId plugin id used on the dashboard (cache file name)
     * @param configPort {@code server_port} from config, or 0 to detect from Bukkit / {@code server.properties}
     * @param onComplete runs on the primary thread with the license result
     */
    public static void scheduleWhenReady(
            PluginBase plugin,
            String dashboardPluginId,
            int configPort,
            Consumer<LicenseInitResult> onComplete) {
        Objects.requireNonNull(plugin, "plugin");
        scheduleWhenReady(plugin, new LicenseBootstrap(plugin), dashboardPluginId, configPort, onComplete);
    }

    /**
     * As above, with the plugin's own bootstrap, so the port it resolves is the one its scheduler
     * and failure logging use.
     */
    public static void scheduleWhenReady(
            PluginBase plugin,
            LicenseBootstrap boot,
            String dashboardPluginId,
            int configPort,
            Consumer<LicenseInitResult> onComplete) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(onComplete, "onComplete");
        // The dev check comes first, so dev builds bypass the integrity check and the runtime
        // guard as well as licensing.
        if (DevBuildMarker.isDevArtifact(plugin.getClass())) {
            completeDevLicense(plugin, dashboardPluginId, onComplete);
            return;
        }
        // Hard gate: the SDK jar internals must be intact before any license decision is made.
        if (!SdkJarIntegrityVerifier.verify(plugin)) {
            failFast(plugin, onComplete, "local:sdk_integrity_failed");
            return;
        }
        // Stop here when the runtime guard rejects this plugin, before any license activation starts.
        if (!RuntimeGuard.verify(plugin)) {
            // No callback is invoked on this path, so onComplete never runs when the runtime guard
            // rejects the plugin.
            return;
        }
        // Warn if the license check has not answered within 60 seconds (1200 ticks).
        AtomicBoolean licenseResolved = new AtomicBoolean();
        // The flag is set in the ready callback. This delayed task only logs; it never cancels or
        // fails the flow, so a late answer still completes normally.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!licenseResolved.get()) {
                plugin.getLogger().warning("[License] No answer from the license check after 60 seconds; "
                        + plugin.getName() + " has not started. Check that this server can reach licensing.example.");
            }
        }, 1200L);

        boot.scheduleLicensePortRetry(dashboardPluginId, configPort, 0, result -> {
            licenseResolved.set(true);
            // Only valid results backed by an HTTP manager get seal and guard registration, and it
            // happens before onComplete so both are in place when the caller sees the result.
            if (result.licenseResult().valid() && result.manager() instanceof HttpLicenseManager http) {
                boot.registerPluginGuard(dashboardPluginId, http);
            }
            onComplete.accept(result);
        });
    }

    private static void completeDevLicense(
            PluginBase plugin,
            String dashboardPluginId,
            Consumer<LicenseInitResult> onComplete) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            String pluginKey = plugin.getName().toLowerCase();
            // Expiry is now plus 365 days: 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms. The long
            // literals keep the product from overflowing int.
            long expiresAt = System.currentTimeMillis() + 365L * 24L * 60L * 60L * 1000L;
            LicenseSeal.set(pluginKey, DevLicense.ACTIVATION_TOKEN, "devbuild", expiresAt);
            Path cacheFile = LicenseCacheLocations.resolveCacheFile(plugin, dashboardPluginId);
            PluginGuard.register(pluginKey, cacheFile, DevLicense.ACTIVATION_TOKEN);

            LicenseConfig config = LicenseConfig.of(DevLicense.ACTIVATION_TOKEN, dashboardPluginId, cacheFile);
            // A real manager is still built, with port 0 in its telemetry, so callers get the same
            // result shape as a licensed boot. It is never initialized or activated here.
            HttpLicenseManager manager = new HttpLicenseManager(config,
                    () -> BukkitLicenseTelemetry.snapshot(plugin, dashboardPluginId, 0));
            plugin.getLogger().fine("[License] Dev build — license activation skipped (BuildFlags.RELEASE=false)");
            // The "dev" source is exactly what isDevLicense tests for.
            onComplete.accept(new LicenseInitResult(LicenseResult.active("dev"), manager));
        });
    }

    /**
     * True when {@code result} is a successful local dev-build activation.
     */
    public static boolean isDevLicense(@NotNull LicenseResult result) {
        // Matches case-insensitively and only on valid results, so an invalid result whose source
        // is "dev" does not count.
        return result.valid() && result.source() != null && "dev".equalsIgnoreCase(result.source());
    }

    /**
     * Completes with an invalid license result when the SDK integrity check fails.
     */
    private static void failFast(PluginBase plugin, Consumer<LicenseInitResult> onComplete, String reason) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            LicenseBootstrap boot = new LicenseBootstrap(plugin);
            HttpLicenseManager manager;
            try {
                // The normal config is tried first so the result still carries a manager. If
                // building it throws, a fallback config with a cache file under the data folder is
                // used instead.
                manager = boot.createLicenseManager(boot.buildLicenseConfig("integrity-fail"));
            } catch (RuntimeException ignored) {
                manager = boot.createLicenseManager(LicenseConfig.of(
                        "0".repeat(64),
                        "integrity-fail",
                        plugin.getDataFolder().toPath().resolve(".renlaza/licenses/integrity-fail.cache")));
            }
            // Always VALIDATION_FAILED with the given reason, delivered on the primary thread like
            // every other outcome.
            onComplete.accept(new LicenseInitResult(
                    LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, reason),
                    manager));
        });
    }
}
