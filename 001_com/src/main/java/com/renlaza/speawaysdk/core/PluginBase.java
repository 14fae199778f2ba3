/*
 * Wraps the Bukkit enable and disable callbacks in final methods that call the subclass hooks
 * inside try blocks. It also offers license helpers that all go through one LicenseBootstrap,
 * built on first use and kept per plugin instance. A failure in onPluginEnable is logged and the
 * plugin is then disabled through the plugin manager, while a failure in onPluginDisable is only
 * logged. Most license helpers pass their arguments straight to the bootstrap. The two log helpers
 * format a LicenseResult: failures go to the logger, and valid results go to the console sender as
 * a card.
 */
package com.renlaza.speawaysdk.core;

import com.renlaza.speawaysdk.guard.PluginGuard;
import com.renlaza.speawaysdk.license.LicenseBannerPrinter;
import com.renlaza.speawaysdk.license.LicenseCard;
import com.renlaza.speawaysdk.license.LicenseConfig;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseManager;
import com.renlaza.speawaysdk.license.LicenseMetadata;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseVerifyScheduler;
import com.renlaza.speawaysdk.license.impl.HttpLicenseManager;
import com.renlaza.speawaysdk.license.impl.LicenseBootstrap;
import com.renlaza.speawaysdk.license.impl.LicenseEntry;
import com.renlaza.speawaysdk.util.TextUtil;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Base plugin class that wraps the enable/disable lifecycle and offers
 * license verification helpers.
 *
 * <p>Subclasses implement {@link #onPluginEnable()} and
 * {@link #onPluginDisable()}. An exception thrown while enabling disables
 * the plugin.</p>
 */
public abstract class PluginBase extends JavaPlugin {

    /**
     * Created on the first call to bootstrap() and kept after that, so every license helper shares
     * one instance and whatever it remembers, such as the last resolved port read in
     * logLicenseFailure.
     */
    private LicenseBootstrap licenseBootstrap;

    @Override
    public final void onEnable() {
        // Final, so subclasses hook in only through onPluginEnable. Any Exception is logged at
        // SEVERE with its stack trace, and then the plugin is disabled. Throwables that are not
        // Exceptions are not caught here.
        try {
            onPluginEnable();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Plugin failed to enable: " + e.getMessage(), e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public final void onDisable() {
        // Tear down any PluginGuard registration before user code runs.
        try {
            // The guard registration is keyed by the plugin name in lower case. Any Throwable,
            // linkage errors included, is swallowed and logged only at FINE, so onPluginDisable
            // still runs.
            PluginGuard.unregister(getName().toLowerCase());
        } catch (Throwable ignored) {
            getLogger().log(Level.FINE, "PluginGuard unregister skipped during disable: " + ignored);
        }
        // Runs even when the unregister step failed. Exceptions are logged but not rethrown, so
        // the disable sequence goes on.
        try {
            onPluginDisable();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during disable: " + e.getMessage(), e);
        }
    }

    /**
     * Called from onEnable. Throwing any Exception leads straight to disabling the plugin.
     */
    protected abstract void onPluginEnable() throws Exception;

    /**
     * Also reached when onPluginEnable threw and the plugin disabled itself, so implementations
     * may face partly set-up state.
     */
    protected abstract void onPluginDisable();

    /** Convenience access to {@link #getLogger()} for log helpers below. */
    public Logger log() {
        return getLogger();
    }

    // ── Licensing ─────────────────────────────────────────────────────────

    /**
     * Builds a license config for the given verify URL.
     */
    protected final LicenseConfig buildLicenseConfig(String verifyUrl) {
        return bootstrap().buildLicenseConfig(verifyUrl);
    }

    /**
     * Builds a license manager from the given config.
     */
    protected HttpLicenseManager createLicenseManager(LicenseConfig licenseConfig) {
        // Not final, unlike its neighbours, so a subclass may return a differently built manager.
        return bootstrap().createLicenseManager(licenseConfig);
    }

    /**
     * Schedules license initialization and passes the result to {@code onComplete}.
     */
    protected final void initLicenseWhenReady(String verifyUrl, int productId, Consumer<LicenseInitResult> onComplete) {
        // A null callback is rejected at once with a NullPointerException naming onComplete.
        // This one goes through the static LicenseEntry.scheduleWhenReady, which runs its gates
        // and then uses the shared bootstrap.
        Objects.requireNonNull(onComplete, "onComplete");
        LicenseEntry.scheduleWhenReady(this, bootstrap(), verifyUrl, productId, onComplete);
    }

    /**
     * Deletes the standard license cache file.
     */
    protected final void deleteLicenseCacheFile(String verifyUrl) {
        bootstrap().deleteLicenseCacheFile(verifyUrl);
    }

    /**
     * Initializes the license for the given verify URL and product.
     */
    protected final CompletableFuture<LicenseInitResult> initLicense(String verifyUrl, int productId) {
        // Returns the bootstrap's future as it is, so callers choose how and where to react to
        // completion.
        return bootstrap().initLicense(verifyUrl, productId);
    }

    /**
     * Resolves {@code server_port}, using the given fallback.
     */
    protected final int resolveServerPort(int fallbackPort) {
        return bootstrap().resolveServerPort(fallbackPort);
    }

    protected final int resolveServerPort() {
        // The no-argument form leaves the choice of fallback to the bootstrap.
        return bootstrap().resolveServerPort();
    }

    /**
     * Starts periodic license verification.
     */
    @Nullable
    protected final LicenseVerifyScheduler startLicenseScheduler(
            LicenseManager licenseManager, Consumer<LicenseResult> onFailure) {
        // May return null, as the annotation says, so callers must check before keeping the
        // scheduler.
        return bootstrap().startLicenseScheduler(licenseManager, onFailure);
    }

    /** Logs the failed {@link LicenseResult} status, reason and guidance. */
    protected final void logLicenseFailure(LicenseResult result) {
        Objects.requireNonNull(result, "result");
        Logger log = log();
        String reason = result.reason();
        // With a reason of "expired" the line reads "[License] <status>: expired". A null or blank
        // reason drops the colon and reason entirely.
        log.severe("[License] " + result.status() + (reason != null && !reason.isBlank() ? ": " + reason : ""));
        // Values of zero or below mean no port has been resolved yet, so that line is skipped.
        int rp = bootstrap().lastResolvedLicensePort();
        if (rp > 0) {
            log.severe("[License] Last resolved server_port=" + rp);
        }
        // The raw reason is passed even when null or blank, so the guidance text may vary with it.
        for (String line : result.status().userGuidance(reason)) {
            log.severe("[License] " + line);
        }
    }

    /** Customisable tagline shown beneath the success block. Override to taste. */
    protected String licenseSuccessTagline() {
        return "Your key has been verified.";
    }

    /**
     * Prints the license card for a valid result to the console, followed by
     * an update line when one is available.
     */
    protected final void logLicenseSuccess(LicenseResult result) {
        Objects.requireNonNull(result, "result");
        // Results that are not valid are ignored without output, so callers may pass any result
        // without checking it first.
        if (!result.valid()) {
            return;
        }

        // A dev license shows the DEV card state instead of ACTIVE.
        boolean isDev = LicenseEntry.isDevLicense(result);
        String pluginVersion = getPluginMeta().getVersion();

        LicenseMetadata metadata = result.metadata();
        String channel = metadata != null ? metadata.releaseChannel() : null;
        // A channel from the metadata wins. When the metadata is missing or its channel is null or
        // blank, the channel is inferred from the plugin's own version string.
        if (channel == null || channel.isBlank()) {
            channel = LicenseBannerPrinter.inferChannelFromVersion(pluginVersion);
        }
        // Stays null without metadata and is passed to the card as it is.
        String buyer = metadata != null ? metadata.buyerName() : null;

        ConsoleCommandSender console = Bukkit.getConsoleSender();
        for (String line : LicenseCard.lines(
                getPluginMeta().getName(),
                pluginVersion,
                channel,
                buyer,
                isDev ? LicenseCard.State.DEV : LicenseCard.State.ACTIVE)) {
            // Each card line is sent on its own to the console sender through TextUtil, not
            // through the plugin logger.
            TextUtil.send(console, line);
        }

        String updateLine = LicenseCard.updateLine(
                getPluginMeta().getName(),
                pluginVersion,
                metadata != null ? metadata.latestVersion() : null);
        // A null update line means no update is shown. The latest version passed above is null
        // whenever the metadata is absent.
        if (updateLine != null) {
            TextUtil.send(console, updateLine);
        }
    }

    private LicenseBootstrap bootstrap() {
        // The bootstrap is not built until the first license helper call.
        if (licenseBootstrap == null) {
            licenseBootstrap = new LicenseBootstrap(this);
        }
        return licenseBootstrap;
    }

}
