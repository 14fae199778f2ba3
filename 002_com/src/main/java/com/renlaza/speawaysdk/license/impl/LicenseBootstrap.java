/*
 * Drives the license boot sequence for one plugin. It resolves a server port, builds a
 * LicenseConfig from the key file, and creates an HttpLicenseManager whose telemetry supplier
 * reads lastResolvedLicensePort; it then either activates or verifies the cached bearer.
 * scheduleLicensePortRetry is the usual entry point: it retries port resolution on Bukkit ticks
 * and delivers the final LicenseInitResult to the callback on the primary thread.
 * resolveLicenseAfterVerify is the shared decision point after any verify or activation, choosing
 * between success, re-activation, offline grace or a local failure, and it refreshes LicenseSeal
 * on every valid outcome. registerPluginGuard and startLicenseScheduler then reuse the last
 * resolved port.
 */
package com.renlaza.speawaysdk.license.impl;

import com.renlaza.speawaysdk.core.PluginBase;
import com.renlaza.speawaysdk.guard.PluginGuard;
import com.renlaza.speawaysdk.license.BbbLicenseReader;
import com.renlaza.speawaysdk.license.BukkitLicenseTelemetry;
import com.renlaza.speawaysdk.license.LicenseApiErrors;
import com.renlaza.speawaysdk.license.LicenseCacheLocations;
import com.renlaza.speawaysdk.license.LicenseConfig;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseManager;
import com.renlaza.speawaysdk.license.LicenseReasons;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseStatus;
import com.renlaza.speawaysdk.license.LicenseVerifyScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Reads {@code bbb_license.key}, re-activates when the bearer is expired or rejected by the server, and keeps the
 * license cache.
 *
 * <p>Called by {@link LicenseEntry} after {@link SdkJarIntegrityVerifier} and {@link RuntimeGuard}. Detects server
 * port from Bukkit ({@code server-port} in {@code server.properties}) when config does not set {@code server_port},
 * scheduling retries when the port is not ready yet.
 */
public final class LicenseBootstrap {

    /**
     * attempt starts at 0 and a retry is scheduled only while it is below 20, so port waiting is
     * bounded to 20 × 5 = 100 ticks (about 5 seconds at 20 ticks per second) before verify-only
     * boot takes over.
     */
    private static final int LICENSE_PORT_MAX_ATTEMPTS = 20;

    private static final int LICENSE_PORT_RETRY_TICKS = 5;

    private final PluginBase plugin;

    /** Port used for the last license activate/verify; reused for {@link LicenseVerifyScheduler}. */
    private int lastResolvedLicensePort;

    public LicenseBootstrap(PluginBase plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /** Port used for the last activate/verify (0 if not yet resolved). */
    public int lastResolvedLicensePort() {
        return lastResolvedLicensePort;
    }

    /**
     * Builds activation config from {@code bbb_license.key}.
     */
    public LicenseConfig buildLicenseConfig(String pluginId) {
        // Every call also removes any legacy cache file for this plugin id before the config
        // points at the current cache location.
        Objects.requireNonNull(pluginId, "pluginId");
        String activationToken = BbbLicenseReader.read(plugin);
        LicenseCacheLocations.deleteLegacyCacheIfPresent(plugin, pluginId);
        return LicenseConfig.of(activationToken, pluginId, LicenseCacheLocations.resolveCacheFile(plugin, pluginId));
    }

    public HttpLicenseManager createLicenseManager(LicenseConfig config) {
        // The lambda reads the field rather than capturing a value, so each snapshot reports
        // whatever port was last resolved at the moment the manager asks for telemetry.
        return new HttpLicenseManager(config, () -> BukkitLicenseTelemetry.snapshot(plugin, config.pluginId(), lastResolvedLicensePort));
    }

    /**
     * Resolves port and runs license activation when the port is valid.
     */
    public void scheduleLicensePortRetry(
            String pluginId,
            int configPort,
            int attempt,
            Consumer<LicenseInitResult> onReady) {
        // The port is re-resolved from scratch on each attempt and stored even when invalid, so
        // telemetry always reflects the latest attempt.
        int licensePort = resolveServerPort(configPort);
        lastResolvedLicensePort = licensePort;
        if (isValidPort(licensePort)) {
            // The future may complete on another thread; runTask hops back so that onReady always
            // runs on the primary thread.
            initLicense(pluginId, licensePort)
                    .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> onReady.accept(result)));
            return;
        }
        // This is reached on the 21st resolution (attempt 20). Boot then falls back to verifying a
        // cached bearer with port 0 instead of activating.
        if (attempt >= LICENSE_PORT_MAX_ATTEMPTS) {
            log().severe("[License] Could not resolve server port after "
                    + LICENSE_PORT_MAX_ATTEMPTS + " attempts.");
            initLicenseWithoutPort(pluginId)
                    .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> onReady.accept(result)));
            return;
        }
        // The method re-enters itself later with attempt + 1 instead of looping, so no thread sits
        // waiting between tries.
        Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> scheduleLicensePortRetry(pluginId, configPort, attempt + 1, onReady),
                LICENSE_PORT_RETRY_TICKS);
    }

    public void deleteLicenseCacheFile(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        try {
            // If deleting the current cache throws, the legacy file is not attempted; in either
            // case the error is only logged.
            Files.deleteIfExists(LicenseCacheLocations.resolveCacheFile(plugin, pluginId));
            Files.deleteIfExists(LicenseCacheLocations.legacyPluginDataCache(plugin, pluginId));
        } catch (IOException e) {
            log().warning("[License] Could not delete license cache: " + e.getMessage());
        }
    }

    /**
     * Verifies the cached bearer; re-activates with {@code bbb_license.key} when the bearer is missing, expired,
     * or rejected by the verify call.
     */
    public CompletableFuture<LicenseInitResult> initLicense(String pluginId, int licensePort) {
        // A new config and manager are built on every call. init runs with the port before the
        // bearer is inspected below.
        LicenseConfig config = buildLicenseConfig(pluginId);
        HttpLicenseManager manager = createLicenseManager(config);
        manager.init(licensePort);
        lastResolvedLicensePort = licensePort;

        // When the bearer is missing or expired, verify is skipped and activation runs directly.
        // Otherwise verify runs first, and resolveLicenseAfterVerify decides whether to
        // re-activate.
        if (!manager.hasBearerToken() || manager.isBearerExpired()) {
            return neverSilent(runLicenseActivationChain(manager, licensePort), manager);
        }

        return neverSilent(manager.verify()
                .thenCompose(verifyResult -> resolveLicenseAfterVerify(manager, licensePort, verifyResult)), manager);
    }

    /**
     * Turns any exceptional completion into a logged VALIDATION_FAILED result tied to the same
     * manager, so downstream callbacks always receive a LicenseInitResult instead of an exception.
     */
    private CompletableFuture<LicenseInitResult> neverSilent(
            CompletableFuture<LicenseInitResult> started,
            HttpLicenseManager manager) {
        return started.exceptionally(throwable -> {
            log().log(Level.SEVERE, "[License] The license check failed with an error", throwable);
            return new LicenseInitResult(
                    LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, "local:license_check_error"),
                    manager);
        });
    }

    /**
     * Cached-bearer boot path when Bukkit/config port could not be resolved: still allows verify with a valid token.
     */
    public CompletableFuture<LicenseInitResult> initLicenseWithoutPort(String pluginId) {
        // Port 0 is used for both init and telemetry. Activation rejects invalid ports, so without
        // a usable bearer this completes at once with server_port_unresolved.
        LicenseConfig config = buildLicenseConfig(pluginId);
        HttpLicenseManager manager = createLicenseManager(config);
        manager.init(0);
        lastResolvedLicensePort = 0;
        if (!manager.hasBearerToken() || manager.isBearerExpired()) {
            LicenseResult result = LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, "local:server_port_unresolved");
            return CompletableFuture.completedFuture(new LicenseInitResult(result, manager));
        }
        return neverSilent(manager.verify()
                .thenCompose(verifyResult -> resolveLicenseAfterVerify(manager, 0, verifyResult)), manager);
    }

    public CompletableFuture<LicenseInitResult> resolveLicenseAfterVerify(
            HttpLicenseManager manager,
            int licensePort,
            LicenseResult verifyResult) {
        // There are three outcomes. A valid verify is accepted as is. A failure flagged for
        // re-activation triggers a new activation when the port is usable, or offline grace when
        // it is not. Any other failure goes to offline grace, whose result is returned whether
        // valid or not.
        if (verifyResult.valid()) {
            refreshSeal(manager);
            return CompletableFuture.completedFuture(new LicenseInitResult(verifyResult, manager));
        }
        if (LicenseApiErrors.shouldReactivateAfterVerifyFailure(verifyResult)) {
            // Without a valid port activation cannot run, so offline grace is the only way to stay
            // valid; a rejected bearer during verify-only boot with port 0 ends up here.
            if (!isValidPort(licensePort)) {
                LicenseResult graceResult = manager.applyOfflineGraceIfEligible(verifyResult);
                if (graceResult.valid()) {
                    refreshSeal(manager);
                    return CompletableFuture.completedFuture(new LicenseInitResult(graceResult, manager));
                }
                LicenseResult portError = LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, "local:server_port_unresolved");
                return CompletableFuture.completedFuture(new LicenseInitResult(portError, manager));
            }
            log().fine("[License] Bearer expired or rejected — re-activating with bbb_license.key");
            // The activation chain ends by calling this method again with the cached result, so
            // its outcome passes through the same checks.
            return runLicenseActivationChain(manager, licensePort);
        }
        LicenseResult graceResult = manager.applyOfflineGraceIfEligible(verifyResult);
        if (graceResult.valid()) {
            refreshSeal(manager);
        }
        return CompletableFuture.completedFuture(new LicenseInitResult(graceResult, manager));
    }

    /**
     * Sets the license seal and registers the plugin with {@link PluginGuard}.
     */
    public void registerPluginGuard(String pluginId, HttpLicenseManager manager) {
        // pluginId only locates the cache file. The seal and the guard are keyed by the
        // lower-cased plugin name, the same key used by refreshSeal and the scheduler hook.
        Objects.requireNonNull(pluginId, "dashboardPluginId");
        String licenseKey = BbbLicenseReader.read(plugin);
        String pluginKey = plugin.getName().toLowerCase();
        LicenseSeal.set(pluginKey, licenseKey, manager.currentBearerPrefix(), manager.graceUntilMillis());
        PluginGuard.register(pluginKey, LicenseCacheLocations.resolveCacheFile(plugin, pluginId), licenseKey);
    }

    public LicenseVerifyScheduler startLicenseScheduler(
            LicenseManager licenseManager,
            Consumer<LicenseResult> onTerminalLicenseFailure) {
        Objects.requireNonNull(licenseManager, "manager");
        Objects.requireNonNull(onTerminalLicenseFailure, "onTerminalFailure");
        // The dev flag, grace state and seal data used below exist only on HttpLicenseManager, so
        // other implementations are rejected.
        if (!(licenseManager instanceof HttpLicenseManager httpManager)) {
            throw new IllegalArgumentException("manager must be HttpLicenseManager");
        }
        // Dev licenses get no periodic verify.
        if (httpManager.isDevLicense()) {
            // Callers must handle null here, because dev licenses get no scheduler at all.
            return null;
        }
        // The port is captured once, so later changes to lastResolvedLicensePort do not affect
        // periodic re-activation.
        int schedulerPort = lastResolvedLicensePort;
        Consumer<LicenseResult> periodicHandler = verifyResult -> resolveLicenseAfterVerify(httpManager, schedulerPort, verifyResult)
                .whenComplete((resolved, throwable) -> {
                    if (throwable != null) {
                        log().warning("[License] Periodic verify resolution failed: " + throwable.getMessage());
                        return;
                    }
                    // A terminal status is reported immediately, even while offline grace is still
                    // running.
                    if (resolved != null
                            && !resolved.licenseResult().valid()
                            && resolved.licenseResult().status().isTerminal()) {
                        onTerminalLicenseFailure.accept(resolved.licenseResult());
                        return;
                    }
                    // Non-terminal failures are tolerated only while offline grace lasts; once
                    // grace has run out, they are reported the same way.
                    if (resolved != null
                            && !resolved.licenseResult().valid()
                            && !httpManager.isWithinOfflineGrace()) {
                        onTerminalLicenseFailure.accept(resolved.licenseResult());
                    }
                });
        LicenseVerifyScheduler scheduler = new LicenseVerifyScheduler(
                licenseManager,
                LicenseVerifyScheduler.DEFAULT_INTERVAL,
                periodicHandler);
        // Refresh the seal after each periodic verify, then re-check the guard.
        scheduler.setPostVerifyHook(() -> {
            refreshSeal(httpManager);
            PluginGuard.recheck(plugin.getName().toLowerCase());
        });
        // The hook is installed before start, so it is already in place for every verify the
        // scheduler runs.
        scheduler.start();
        return scheduler;
    }

    /**
     * A valid config port always wins; 0 or any out-of-range value means auto-detect.
     */
    public int resolveServerPort(int configPort) {
        if (isValidPort(configPort)) {
            log().fine("[License] Using server_port=" + configPort + " (source=config)");
            return configPort;
        }
        return resolveServerPort();
    }

    public int resolveServerPort() {
        // The port Bukkit reports is tried first. server.properties is read only when that value
        // falls outside 1–65535, for example 0.
        int bukkitPort = plugin.getServer().getPort();
        if (isValidPort(bukkitPort)) {
            log().fine("[License] Using server_port=" + bukkitPort + " (source=bukkit)");
            return bukkitPort;
        }

        // The first valid server-port wins. A file that is missing, lacks the key, cannot be read,
        // or holds non-numeric or out-of-range text moves the search on to the next candidate.
        for (Path candidate : candidateServerPropertyPaths()) {
            if (!Files.exists(candidate)) {
                continue;
            }
            String sourceLabel = propertySourceLabel(candidate);
            try (BufferedReader reader = Files.newBufferedReader(candidate, StandardCharsets.UTF_8)) {
                Properties properties = new Properties();
                properties.load(reader);
                String value = properties.getProperty("server-port");
                if (value == null) {
                    continue;
                }
                // Text such as "25565a" makes parseInt throw; the exception is caught below and
                // logged as a warning.
                int port = Integer.parseInt(value.trim());
                if (isValidPort(port)) {
                    log().fine("[License] Using server_port=" + port + " (source=" + sourceLabel + ")");
                    return port;
                }
            } catch (IOException | NumberFormatException e) {
                log().log(
                        Level.WARNING,
                        "[License] Could not parse server-port from " + candidate + ": " + e.getMessage());
            }
        }

        log().warning("[License] Could not resolve server port (bukkit reported " + bukkitPort
                + "); activation will not run until port is valid (1-65535). "
                + "If a bearer is cached, verify-only boot may still proceed after port retries.");
        // Returns the invalid Bukkit value rather than a separate marker, so callers must test it
        // with isValidPort, as scheduleLicensePortRetry does before retrying.
        return bukkitPort;
    }

    /**
     * Once activate completes, the manager's cached result is passed to resolveLicenseAfterVerify
     * when present. If nothing is cached, an invalid result is built from the activation error
     * code, mapped to a status and an activate reason.
     */
    private CompletableFuture<LicenseInitResult> runLicenseActivationChain(HttpLicenseManager manager, int licensePort) {
        if (!isValidPort(licensePort)) {
            LicenseResult portError = LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, "local:server_port_unresolved");
            return CompletableFuture.completedFuture(new LicenseInitResult(portError, manager));
        }
        log().fine("[License] Activating with server_port=" + licensePort);
        return manager.activate(licensePort)
                .thenCompose(activation -> resolveLicenseAfterVerify(
                        manager,
                        licensePort,
                        manager.getCached().orElseGet(() -> LicenseResult.invalid(
                                LicenseApiErrors.mapToStatus(activation.errorCode(), true),
                                LicenseReasons.apiActivate(activation.errorCode())))));
    }

    /**
     * Re-reads the key file on every call, so the seal tracks the current key, bearer prefix and
     * grace deadline after each successful check.
     */
    private void refreshSeal(HttpLicenseManager manager) {
        LicenseSeal.refreshAfterVerify(
                plugin.getName().toLowerCase(),
                BbbLicenseReader.read(plugin),
                manager.currentBearerPrefix(),
                manager.graceUntilMillis());
    }

    /**
     * The range is 1–65535 inclusive; 0 is the usual "not resolved" value in this class.
     */
    private static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }

    /**
     * Uses the same locations as the telemetry lookup, except that a failing world container is
     * skipped.
     */
    private List<Path> candidateServerPropertyPaths() {
        List<Path> paths = new ArrayList<>();
        paths.add(Path.of("server.properties"));
        try {
            paths.add(plugin.getServer().getWorldContainer().toPath().resolve("server.properties"));
        } catch (Exception ignored) {
            // Skip the world container when it cannot be resolved.
        }
        Path dataFolderParent = plugin.getDataFolder().toPath().toAbsolutePath().getParent();
        if (dataFolderParent != null) {
            Path serverRoot = dataFolderParent.getParent();
            if (serverRoot != null) {
                paths.add(serverRoot.resolve("server.properties"));
            }
        }
        return paths;
    }

    /**
     * Builds a log label from the file and its parent directory: /srv/mc/server.properties gives
     * properties:mc/server.properties, while a bare or root-level server.properties gives
     * properties:server.properties.
     */
    private static String propertySourceLabel(Path path) {
        String fileName = path.getFileName() != null ? path.getFileName().toString() : "server.properties";
        Path parent = path.getParent();
        if (parent == null) {
            return "properties:" + fileName;
        }
        Path parentDir = parent.getFileName();
        if (parentDir != null) {
            return "properties:" + parentDir + "/" + fileName;
        }
        return "properties:" + fileName;
    }

    private Logger log() {
        return plugin.getLogger();
    }
}
