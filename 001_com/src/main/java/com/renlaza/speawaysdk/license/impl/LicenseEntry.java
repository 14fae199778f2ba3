/*
 * Gives a plugin one static call at startup that yields a license result. It checks, in order, for
 * a dev artifact, SDK jar integrity and RuntimeGuard, then hands off to LicenseBootstrap's
 * port-retry chain and registers PluginGuard on a valid result before passing that result on. The
 * dev and integrity-failure paths build their own HttpLicenseManager and deliver their result one
 * tick later, so every path that completes calls onComplete on the main thread.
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
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
    Static entry: wires {@link PluginBase} to license activation with port retries and seal binding.
 */
public final class LicenseEntry {

    /**
     * Throwing here also stops instantiation through reflection, not just ordinary construction.
     */
    private LicenseEntry() {
        throw new AssertionError("LicenseEntry is a static utility");
    }

    /**
        Resolves the Bukkit port (retrying until available), activates the license, and invokes {@code onComplete}.

        <p><b>Dev mode:</b> When {@code DevBuildMarker.isDevArtifact} detects a dev jar, the
        activation is skipped and {@code onComplete} receives an immediately-valid
        result on the next server tick.
     *
     * @param plugin         this plugin
     * @param pluginId       fully-qualified dashboard id
     * @param configuredPort optional {@code server_port} from a sidecar config (use {@code 0} when none)
     * @param onComplete     receives the init result on the server main thread
     */
    public static void scheduleWhenReady(PluginBase plugin,
                                         String pluginId,
                                         int configuredPort,
                                         Consumer<LicenseInitResult> onComplete) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(onComplete, "onComplete");

        // The dev check runs before the integrity and runtime checks, so a dev artifact skips
        // both.
        if (DevBuildMarker.isDevArtifact(plugin.getClass())) {
            completeDevLicense(plugin, pluginId, onComplete);
            return;
        }

        if (!SdkJarIntegrityVerifier.verify(plugin)) {
            failFast(plugin, onComplete, "local:sdk_integrity_failed");
            return;
        }

        // When RuntimeGuard rejects the plugin, the method returns without scheduling anything, so
        // onComplete is never called on this path.
        if (!RuntimeGuard.verify(plugin)) {
            return;
        }

        LicenseBootstrap bootstrap = new LicenseBootstrap(plugin);
        bootstrap.scheduleLicensePortRetry(pluginId, configuredPort, 0, result -> {
            // PluginGuard is registered before onComplete runs, so a valid result reaches the host
            // only after the seal and guard binding exist; invalid results skip registration.
            if (result.licenseResult().valid() && result.manager() instanceof HttpLicenseManager httpLicenseManager) {
                bootstrap.registerPluginGuard(pluginId, httpLicenseManager);
            }
            onComplete.accept(result);
        });
    }

    /**
        Dev-mode bootstrap. Runs a single deferred tick so the caller's field assignment
        (e.g. {@code licenseResult = result}) completes before {@code onComplete} fires.
        No activation call, no retries.
     */
    private static void completeDevLicense(PluginBase plugin,
                                           String pluginId,
                                           Consumer<LicenseInitResult> onComplete) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Mirror the post-activation wiring a real boot completes via registerPluginGuard:
            // seal the dev token in-process and bind it to the PluginGuard registry.
            String pluginKey = plugin.getName().toLowerCase();
            // The 1000L literal keeps the multiplication in long: the product is 31,536,000,000
            // ms, 365 days, which would overflow an int.
            long oneYearFromNow = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365;
            LicenseSeal.set(pluginKey, DevLicense.ACTIVATION_TOKEN, "devbuild", oneYearFromNow);
            Path cacheFile = LicenseCacheLocations.resolveCacheFile(plugin, pluginId);
            PluginGuard.register(pluginKey, cacheFile, DevLicense.ACTIVATION_TOKEN);
            LicenseConfig dummyConfig = LicenseConfig.of(DevLicense.ACTIVATION_TOKEN, pluginId, cacheFile);
            // This manager is never given a port through init, and its telemetry snapshot always
            // reports port 0.
            HttpLicenseManager manager = new HttpLicenseManager(
                    dummyConfig,
                    () -> BukkitLicenseTelemetry.snapshot(plugin, pluginId, 0));
            plugin.getLogger().fine("[License] Dev build — license activation skipped (BuildFlags.RELEASE=false)");
            onComplete.accept(new LicenseInitResult(LicenseResult.active("dev"), manager));
        });
    }

    /**
        Returns true when this result came from the dev bypass path.
     */
    public static boolean isDevLicense(@NotNull LicenseResult result) {
        // Only a valid result whose source is "dev", in any letter case, counts as the dev bypass.
        return result.valid() && result.source() != null
            && "dev".equalsIgnoreCase(result.source());
    }

    /**
        Builds a minimal manager for SDK-root failures before normal bootstrap wiring exists.
     */
    private static void failFast(PluginBase plugin,
                               Consumer<LicenseInitResult> onComplete,
                               String errorCode) {
        // The failure is delivered on the next tick, as on the dev path, so callers receive it
        // after scheduleWhenReady has returned.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            LicenseBootstrap bootstrap = new LicenseBootstrap(plugin);
            HttpLicenseManager manager;
            try {
                // buildLicenseConfig reads the key file and deletes any legacy cache, either of
                // which may throw; any RuntimeException leads to a config built directly under the
                // plugin's data folder.
                LicenseConfig config = bootstrap.buildLicenseConfig("integrity-fail");
                manager = bootstrap.createLicenseManager(config);
            } catch (RuntimeException e) {
                // Config could not be built — fall back to a placeholder manager.
                manager = bootstrap.createLicenseManager(LicenseConfig.of(
                    "0".repeat(64),
                    "integrity-fail",
                    plugin.getDataFolder().toPath().resolve(".renlaza/licenses/integrity-fail.cache")));
            }
            // The manager is returned without init, together with a VALIDATION_FAILED result that
            // carries the given reason, such as local:sdk_integrity_failed.
            onComplete.accept(new LicenseInitResult(
                LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, errorCode),
                manager));
        });
    }
}
