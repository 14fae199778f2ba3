/*
 * Abstract base for Velocity plugin main classes. Velocity calls the final @Subscribe handlers
 * onInit and onShutdown, which run the subclass hooks and log any exception instead of letting it
 * escape. Subclasses call the protected license helpers, which pass this plugin's lowercased key
 * either to VelocityLicenseEntry or to a VelocityLicenseBootstrap. That bootstrap is built once on
 * first use and then shared by the scheduler and the failure logging. The plugin key, display name
 * and version read the class's @Plugin annotation, falling back to the class name or to the plugin
 * description.
 */
package com.renlaza.speawaysdk.velocity.core;

import com.renlaza.speawaysdk.guard.PluginGuard;
import com.renlaza.speawaysdk.lang.Palette;
import com.renlaza.speawaysdk.license.LicenseCard;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseManager;
import com.renlaza.speawaysdk.license.LicenseMetadata;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseVerifyScheduler;
import com.renlaza.speawaysdk.velocity.license.VelocityLicenseBootstrap;
import com.renlaza.speawaysdk.velocity.license.VelocityLicenseContext;
import com.renlaza.speawaysdk.velocity.license.VelocityLicenseEntry;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Bootstrap layer for Velocity plugin mains.
 *
 * <p>Provides:</p>
 * <ul>
 *   <li>{@link Subscribe @Subscribe} listeners that delegate to the subclass via
 *       {@link #onProxyInitialize()} and {@link #onProxyShutdown()}.</li>
 *   <li>{@link #initLicenseWhenReady} / {@link #startLicenseScheduler} / {@link #logLicenseFailure}.
 *       The scheduler and failure logging use a lazily-built
 *       {@link VelocityLicenseBootstrap} backed by a {@link VelocityLicenseContext}.</li>
 *   <li>Convenience accessors for the Velocity {@link ProxyServer}, the logger, the data
 *       directory and the installed plugin version.</li>
 * </ul>
 */
public abstract class VelocityPluginBase {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    /**
     * Null until bootstrap() first builds it; every later call reuses the same instance, so its
     * last resolved port carries over between calls.
     */
    private VelocityLicenseBootstrap licenseBootstrap;

    protected VelocityPluginBase(ProxyServer server, Logger logger, Path dataDirectory) {
        this.server = server;
        // The stored logger comes from named(), so it may differ from the constructor argument;
        // getLogger returns this one.
        this.logger = named(logger);
        this.dataDirectory = dataDirectory;
    }

    /**
     * Returns a {@link java.util.logging.Logger} named after this plugin's {@link Plugin#name()},
     * or the given logger when the class has no {@code @Plugin} annotation or a blank name.
     *
     * <p>The named logger takes over the level of the given logger, if it has one.</p>
     */
    private Logger named(Logger given) {
        Plugin plugin = getClass().getAnnotation(Plugin.class);
        // Without a usable annotation the given logger is returned as is, even when it is null.
        if (plugin == null || plugin.name().isBlank()) return given;
        // java.util.logging hands back the same shared Logger for the same name, so all instances
        // with one plugin name share it.
        Logger juLogger = Logger.getLogger(plugin.name());
        // The level is copied only when it is set explicitly on the given logger; otherwise the
        // named logger keeps its inherited level.
        if (given != null && given.getLevel() != null) {
            juLogger.setLevel(given.getLevel());
        }
        return juLogger;
    }

    // -- Velocity lifecycle --

    @Subscribe
    public final void onInit(ProxyInitializeEvent event) {
        try {
            onProxyInitialize();
        } catch (Exception e) {
            // Logging here keeps a failed init from propagating to Velocity's event handling; the
            // plugin is simply left as far as onProxyInitialize got.
            logger.log(Level.SEVERE, "Plugin failed to initialize: " + e.getMessage(), e);
        }
    }

    @Subscribe
    public final void onShutdown(ProxyShutdownEvent event) {
        // Unregister from PluginGuard first. Any Throwable is caught and logged at FINE so that
        // onProxyShutdown() still runs below.
        try {
            PluginGuard.unregister(resolvePluginKey());
        } catch (Throwable t) {
            logger.log(Level.FINE, "PluginGuard unregister skipped during shutdown: " + t);
        }
        // Only Exception is caught here, so an Error thrown by onProxyShutdown still propagates,
        // unlike the Throwable catch above.
        try {
            onProxyShutdown();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during shutdown: " + e.getMessage(), e);
        }
    }

    /**
     * May throw checked exceptions; onInit catches and logs them at SEVERE.
     */
    protected abstract void onProxyInitialize() throws Exception;

    protected abstract void onProxyShutdown();

    // -- License bootstrap --

    /**
     * Schedules license init through {@link VelocityLicenseEntry#scheduleWhenReady} with this
     * plugin's key; {@code onComplete} must not be null.
     */
    protected final void initLicenseWhenReady(String productId, String productName,
                                              Class<?> marketJarHost, int pluginPort,
                                              Consumer<LicenseInitResult> onComplete) {
        // Fails at once with a NullPointerException labelled "onComplete" instead of handing null
        // on to the scheduled work.
        Objects.requireNonNull(onComplete, "onComplete");
        // The key comes from resolvePluginKey, so @Plugin(id = "MyPlugin") is passed as
        // "myplugin".
        VelocityLicenseEntry.scheduleWhenReady(this, bootstrap(), productId, resolvePluginKey(), installedVersion(),
                marketJarHost, pluginPort, onComplete);
    }

    /**
     * Starts the periodic license verifier through the lazily-built bootstrap.
     */
    @Nullable
    protected final LicenseVerifyScheduler startLicenseScheduler(LicenseManager licenseManager,
                                                                 Consumer<LicenseResult> onFailure) {
        // The first call builds the bootstrap; the result may be null, as the annotation allows.
        return bootstrap().startLicenseScheduler(licenseManager, onFailure);
    }

    /**
     * Project-standard license failure logging: status and reason, the last resolved
     * server port when known, and the per-status guidance lines.
     */
    protected final void logLicenseFailure(LicenseResult result) {
        Objects.requireNonNull(result, "result");
        String reason = result.reason();
        // The reason is appended only when it is non-null and non-blank, so a reason of "expired"
        // gives "[License] <status>: expired", and a blank one gives just the status.
        logger.severe("[License] " + result.status()
                + (reason != null && !reason.isBlank() ? ": " + reason : ""));

        // Port the bootstrap last resolved, if any.
        int usedPort = bootstrap().lastResolvedLicensePort();
        // Zero or negative means no port is known, and the line is skipped.
        if (usedPort > 0) {
            this.logger.severe("[License] Last resolved server_port=" + usedPort);
        }

        // Per-status guidance.
        for (String line : result.status().userGuidance(reason)) {
            logger.severe("[License] " + line);
        }
    }

    /**
     * Sends the license card to the console on a valid license, followed by the update line
     * when there is one. Does nothing on an invalid license.
     */
    protected final void logLicenseSuccess(LicenseResult result) {
        Objects.requireNonNull(result, "result");
        // An invalid result returns before anything is sent to the console.
        if (!result.valid()) return;
        // The display name from @Plugin falls back to the class simple name.
        boolean dev = "dev".equalsIgnoreCase(result.source());
        Plugin annotation = getClass().getAnnotation(Plugin.class);
        String displayName = (annotation != null && !annotation.name().isBlank())
                ? annotation.name() : getClass().getSimpleName();
        // May be null when neither the plugin description nor the annotation supplies a version.
        String currentVersion = installedVersion();

        // With no metadata, release channel, buyer name and latest version are all passed as null.
        LicenseMetadata meta = result.metadata();
        var sender = server.getConsoleCommandSource();
        for (String line : LicenseCard.lines(
                displayName, currentVersion,
                meta != null ? meta.releaseChannel() : null,
                meta != null ? meta.buyerName() : null,
                dev ? LicenseCard.State.DEV : LicenseCard.State.ACTIVE)) {
            // Each card line is deserialized through Palette.mini() before it is sent to the
            // console source.
            sender.sendMessage(Palette.mini().deserialize(line));
        }
        // Update notice, sent only when LicenseCard returns one.
        String updateLine = LicenseCard.updateLine(displayName, currentVersion,
                meta != null ? meta.latestVersion() : null);
        if (updateLine != null) sender.sendMessage(Palette.mini().deserialize(updateLine));
    }

    /**
     * Installed plugin version: {@link com.velocitypowered.api.plugin.PluginDescription#getVersion()}
     * first, falling back to the annotation version or {@code null}.
     */
    public String installedVersion() {
        // fromInstance finds this instance's plugin container; an empty Optional or a missing
        // version both become null.
        String v = server.getPluginManager().fromInstance(this)
                .flatMap(pc -> pc.getDescription().getVersion())
                .orElse(null);
        // A blank description version counts as missing and falls through to the annotation.
        if (v != null && !v.isBlank()) return v;
        Plugin annotation = getClass().getAnnotation(Plugin.class);
        // Returns null only when the class has no @Plugin annotation.
        return annotation != null ? annotation.version() : null;
    }

    /**
     * Resolves the plugin key used by the licensing SDK:
     * {@code @Plugin.id()} lowercased, falling back to the class simple name lowercased.
     */
    public String resolvePluginKey() {
        Plugin annotation = getClass().getAnnotation(Plugin.class);
        // Without the annotation or with a blank id, a class named MyPlugin resolves to
        // "myplugin".
        return annotation != null && annotation.id() != null && !annotation.id().isBlank()
                ? annotation.id().toLowerCase()
                : getClass().getSimpleName().toLowerCase();
    }

    // -- Convenience accessors --

    public ProxyServer getServer() { return server; }

    public Logger getLogger() { return logger; }

    public Path getDataDirectory() { return dataDirectory; }

    // -- Internals --

    private VelocityLicenseBootstrap bootstrap() {
        // Built on first use by a license helper, not in the constructor.
        if (licenseBootstrap == null) {
            // The context bundles this instance, its class and class loader, the plugin key, data
            // directory, named logger, proxy server and the installed version.
            VelocityLicenseContext ctx = new VelocityLicenseContext(
                    this,
                    getClass(),
                    getClass().getClassLoader(),
                    resolvePluginKey(),
                    dataDirectory,
                    logger,
                    server,
                    installedVersion());
            licenseBootstrap = new VelocityLicenseBootstrap(ctx);
        }
        return licenseBootstrap;
    }

}
