/*
 * Gives a Velocity plugin a single static call that builds a VelocityLicenseContext from the
 * plugin and then either completes a dev license or starts the port-retry flow in
 * VelocityLicenseBootstrap. A valid result from an HttpLicenseManager registers PluginGuard before
 * the caller's callback runs. The dev and failFast paths also deliver their results from a task on
 * the Velocity scheduler.
 */
package com.renlaza.speawaysdk.velocity.license;

import com.renlaza.speawaysdk.build.DevBuildMarker;
import com.renlaza.speawaysdk.guard.PluginGuard;
import com.renlaza.speawaysdk.license.LicenseConfig;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseStatus;
import com.renlaza.speawaysdk.license.impl.DevLicense;
import com.renlaza.speawaysdk.license.impl.HttpLicenseManager;
import com.renlaza.speawaysdk.license.impl.LicenseSeal;
import com.renlaza.speawaysdk.velocity.core.VelocityPluginBase;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * One-call licensing for Velocity plugins.
 */
public final class VelocityLicenseEntry {

    private VelocityLicenseEntry() {
        throw new AssertionError("VelocityLicenseEntry is a static utility");
    }

    public static void scheduleWhenReady(
            VelocityPluginBase plugin,
            String pluginId,
            String bbbPluginTag,
            String pluginVersion,
            Class<?> entryClass,
            int configuredServerPort,
            Consumer<LicenseInitResult> onLicenseReady) {
        Objects.requireNonNull(plugin, "plugin");
        scheduleWhenReady(plugin, new VelocityLicenseBootstrap(context(plugin, bbbPluginTag, pluginVersion)),
                pluginId, bbbPluginTag, pluginVersion, entryClass, configuredServerPort, onLicenseReady);
    }

    /**
     * As above, with the plugin's own bootstrap, so the port it resolves is the one its scheduler
     * and failure logging use.
     */
    public static void scheduleWhenReady(
            VelocityPluginBase plugin,
            VelocityLicenseBootstrap bootstrap,
            String pluginId,
            String bbbPluginTag,
            String pluginVersion,
            Class<?> entryClass,
            int configuredServerPort,
            Consumer<LicenseInitResult> onLicenseReady) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(onLicenseReady, "onComplete");

        VelocityLicenseContext context = context(plugin, bbbPluginTag, pluginVersion);

        // Dev artifacts never reach the bootstrap, so no port resolution, verify or activation
        // happens for them.
        if (DevBuildMarker.isDevArtifact(entryClass)) {
            completeDevLicense(context, pluginId, onLicenseReady);
            return;
        }

        // Starting at attempt 0 gives the full retry budget. Guard registration happens only for
        // valid results from an HttpLicenseManager, and always before onLicenseReady.
        bootstrap.scheduleLicensePortRetry(pluginId, configuredServerPort, 0, initResult -> {
            if (initResult.licenseResult().valid()
                    && initResult.manager() instanceof HttpLicenseManager http) {
                bootstrap.registerPluginGuard(pluginId, http);
            }
            onLicenseReady.accept(initResult);
        });
    }

    private static VelocityLicenseContext context(VelocityPluginBase plugin, String pluginKey, String pluginVersion) {
        return new VelocityLicenseContext(
                plugin,
                plugin.getClass(),
                plugin.getClass().getClassLoader(),
                pluginKey,
                plugin.getDataDirectory(),
                plugin.getLogger(),
                plugin.getServer(),
                pluginVersion);
    }

    private static void completeDevLicense(
            VelocityLicenseContext context,
            String pluginId,
            Consumer<LicenseInitResult> onLicenseReady) {
        context.server().getScheduler()
                .buildTask(context.pluginInstance(), () -> {
                    // One year ahead: 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms.
                    long graceUntilMillis = System.currentTimeMillis() + 365L * 24L * 60L * 60L * 1000L;
                    // Seal and guard are set up before the manager exists. The dev activation
                    // token takes the place of a key read from disk, and the bearer prefix is
                    // fixed.
                    LicenseSeal.set(
                            context.pluginKey(),
                            DevLicense.ACTIVATION_TOKEN,
                            "devbuild",
                            graceUntilMillis);
                    Path cachePath = VelocityLicenseCacheLocations.resolveCacheFile(
                            context.dataDirectory(), pluginId);
                    PluginGuard.register(context.pluginKey(), cachePath, DevLicense.ACTIVATION_TOKEN);

                    LicenseConfig config = LicenseConfig.of(DevLicense.ACTIVATION_TOKEN, pluginId, cachePath);
                    // Telemetry for dev builds always reports port 0.
                    HttpLicenseManager manager = new HttpLicenseManager(config,
                            () -> VelocityLicenseTelemetry.snapshot(
                                    context.server(), pluginId, context.pluginVersion(), 0, context.logger()));
                    context.logger().fine("[License] Dev build — license activation skipped (BuildFlags.RELEASE=false)");
                    onLicenseReady.accept(new LicenseInitResult(LicenseResult.active("dev"), manager));
                })
                .schedule();
    }

    /**
     * Always delivers VALIDATION_FAILED with the caller's reason, from a scheduled task. It first
     * tries a normal config under the id integrity-fail. If that throws a RuntimeException, it
     * builds a fixed fallback config with its own cache path, so the callback always receives a
     * manager.
     */
    public static void failFast(
            VelocityLicenseContext context,
            Consumer<LicenseInitResult> onLicenseReady,
            String failureReason) {
        context.server().getScheduler()
                .buildTask(context.pluginInstance(), () -> {
                    VelocityLicenseBootstrap bootstrap = new VelocityLicenseBootstrap(context);
                    HttpLicenseManager manager;
                    try {
                        LicenseConfig config = bootstrap.buildLicenseConfig("integrity-fail");
                        manager = bootstrap.createLicenseManager(config);
                    } catch (RuntimeException e) {
                        LicenseConfig config = LicenseConfig.of(
                                "0".repeat(64),
                                "integrity-fail",
                                context.dataDirectory().resolve(".renlaza/licenses/integrity-fail.cache"));
                        manager = bootstrap.createLicenseManager(config);
                    }
                    onLicenseReady.accept(new LicenseInitResult(
                            LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, failureReason),
                            manager));
                })
                .schedule();
    }
}
