/*
 * Drives license startup for one plugin. It resolves the server port from the config value, then
 * Bukkit, then a server.properties file, builds a config and HttpLicenseManager, and either
 * verifies a cached unexpired bearer or runs activation. Verify and activation both feed
 * resolveLicenseAfterVerify, which accepts the result, reactivates, applies offline grace or
 * reports local:server_port_unresolved, and refreshes the in-process seal whenever the outcome is
 * valid. The retry loop, the init methods, the telemetry closure and the periodic scheduler all
 * share lastResolvedLicensePort; the scheduler reads it once when started. Results reach the
 * caller on the Bukkit main thread.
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

public final class LicenseBootstrap {
    /**
     * Attempts are counted from 0, so a port that never resolves is tried 21 times with 20 waits
     * of LICENSE_PORT_RETRY_TICKS between them. That is 100 ticks in all, about five seconds at
     * the normal 20 ticks per second, before the code falls back to initLicenseWithoutPort.
     */
    private static final int LICENSE_PORT_MAX_ATTEMPTS = 20;
    private static final int LICENSE_PORT_RETRY_TICKS = 5;

    private final PluginBase plugin;
    /**
     * Server port last resolved for license calls; {@link BukkitLicenseTelemetry} reports it on verify/activate.
     */
    private int lastResolvedLicensePort = 0;

    public LicenseBootstrap(PluginBase plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public int lastResolvedLicensePort() {
        return lastResolvedLicensePort;
    }

    /**
        Reads bearer from {@code bbb_license.key}, removes the legacy cache if present, and builds config with the namespaced cache path.
     */
    public LicenseConfig buildLicenseConfig(String dashboardPluginId) {
        Objects.requireNonNull(dashboardPluginId, "pluginId");
        String token = BbbLicenseReader.read(plugin);
        LicenseCacheLocations.deleteLegacyCacheIfPresent(plugin, dashboardPluginId);
        Path cacheFile = LicenseCacheLocations.resolveCacheFile(plugin, dashboardPluginId);
        return LicenseConfig.of(token, dashboardPluginId, cacheFile);
    }

    /**
        Constructs {@link HttpLicenseManager} with telemetry bound to this bootstrap (current resolved port via closure reads).
     */
    public HttpLicenseManager createLicenseManager(LicenseConfig config) {
        // The lambda reads lastResolvedLicensePort each time the manager asks for a snapshot, not
        // when the manager is built, so port updates made later by the retry loop or the init
        // methods show up in telemetry.
        return new HttpLicenseManager(config, () ->
            BukkitLicenseTelemetry.snapshot(plugin, config.pluginId(), lastResolvedLicensePort));
    }

    /**
        Retries until the Bukkit port resolves, then initializes the license chain.
     */
    public void scheduleLicensePortRetry(String dashboardPluginId,
                                       int configuredPort,
                                       int attempt,
                                       Consumer<LicenseInitResult> onComplete) {
        // Even an invalid port is recorded, so telemetry and a later startLicenseScheduler see
        // what the last attempt produced; initLicense overwrites it with the same value when the
        // port is valid.
        int serverPort = resolveServerPort(configuredPort);
        lastResolvedLicensePort = serverPort;
        if (isValidPort(serverPort)) {
            // The completion is handed to runTask so onComplete always runs on the server main
            // thread, whichever thread completes the license future.
            initLicense(dashboardPluginId, serverPort)
                .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> onComplete.accept(result)));
            return;
        }
        // Example: attempt 19 with no valid port schedules attempt 20, and attempt 20 gives up
        // here.
        if (attempt >= LICENSE_PORT_MAX_ATTEMPTS) {
            log().severe("[License] Could not resolve server port after " + LICENSE_PORT_MAX_ATTEMPTS + " attempts.");
            // Still run the full initLicenseWithoutPort chain so a valid cached bearer can verify.
            // resolveLicenseAfterVerify still blocks activation without a port.
            initLicenseWithoutPort(dashboardPluginId)
                .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> onComplete.accept(result)));
            return;
        }
        // Each retry is a fresh delayed scheduler task rather than a blocking loop, so the main
        // thread is never held up while waiting for a valid port.
        Bukkit.getScheduler().runTaskLater(
            plugin,
            () -> scheduleLicensePortRetry(dashboardPluginId, configuredPort, attempt + 1, onComplete),
            LICENSE_PORT_RETRY_TICKS);
    }

    /**
        Deletes the namespaced and legacy license cache for {@code dashboardPluginId}.
     */
    public void deleteLicenseCacheFile(String dashboardPluginId) {
        Objects.requireNonNull(dashboardPluginId, "pluginId");
        // If deleting the namespaced file fails, control jumps straight to the catch and the
        // legacy file stays in place; both deletes do nothing when the files are absent.
        try {
            Path cacheFile = LicenseCacheLocations.resolveCacheFile(plugin, dashboardPluginId);
            java.nio.file.Files.deleteIfExists(cacheFile);
            Path legacy = LicenseCacheLocations.legacyPluginDataCache(plugin, dashboardPluginId);
            java.nio.file.Files.deleteIfExists(legacy);
        } catch (IOException e) {
            log().warning("[License] Could not delete license cache: " + e.getMessage());
        }
    }

    /**
        Initializes the license chain with an already-resolved Bukkit port.
     */
    public CompletableFuture<LicenseInitResult> initLicense(String dashboardPluginId, int serverPort) {
        // A new config and manager are built on every call, so the key file is read again and the
        // legacy cache removal in buildLicenseConfig runs again each time.
        HttpLicenseManager manager = createLicenseManager(buildLicenseConfig(dashboardPluginId));
        manager.init(serverPort);
        lastResolvedLicensePort = serverPort;

        // Only a cached bearer that has not expired goes through verify; a missing or expired one
        // goes straight to activation, which relies on the valid port passed in here.
        if (manager.hasBearerToken() && !manager.isBearerExpired()) {
            return manager.verify()
                .thenCompose(result -> resolveLicenseAfterVerify(manager, serverPort, result));
        }
        return runLicenseActivationChain(manager, serverPort);
    }

    /**
        Initializes the license chain without a resolved port.
        Verify still runs when a cached bearer is valid; otherwise the result is invalid
        with reason {@code local:server_port_unresolved}.
     */
    public CompletableFuture<LicenseInitResult> initLicenseWithoutPort(String dashboardPluginId) {
        HttpLicenseManager manager = createLicenseManager(buildLicenseConfig(dashboardPluginId));
        // Port 0 means no port: isValidPort rejects it, so every path below that would activate
        // instead falls back to offline grace or reports local:server_port_unresolved.
        manager.init(0);
        lastResolvedLicensePort = 0;

        if (manager.hasBearerToken() && !manager.isBearerExpired()) {
            return manager.verify()
                .thenCompose(result -> resolveLicenseAfterVerify(manager, 0, result));
        }
        // With no usable bearer there is nothing to verify, and activation cannot run without a
        // port, so the result fails at once without calling the manager's verify or activate.
        LicenseResult unresolved = LicenseResult.invalid(
            LicenseStatus.VALIDATION_FAILED, "local:server_port_unresolved");
        return CompletableFuture.completedFuture(new LicenseInitResult(unresolved, manager));
    }

    /**
        Applies verify/activate logic after the async verify completes, including the missing-port case.
     */
    public CompletableFuture<LicenseInitResult> resolveLicenseAfterVerify(HttpLicenseManager manager,
                                                                          int serverPort,
                                                                          LicenseResult verifyResult) {
        // Branch order matters: a valid result is accepted first, only invalid results are tested
        // for reactivation, and everything else is offered to offline grace.
        if (verifyResult.valid()) {
            refreshSeal(manager);
            return CompletableFuture.completedFuture(new LicenseInitResult(verifyResult, manager));
        }
        // Reactivation needs a valid port. Without one, offline grace is tried so a server whose
        // port never resolved can keep running inside its grace window; otherwise the verify
        // reason is replaced by local:server_port_unresolved.
        if (LicenseApiErrors.shouldReactivateAfterVerifyFailure(verifyResult)) {
            if (!isValidPort(serverPort)) {
                LicenseResult deferred = manager.applyOfflineGraceIfEligible(verifyResult);
                if (deferred.valid()) {
                    refreshSeal(manager);
                    return CompletableFuture.completedFuture(new LicenseInitResult(deferred, manager));
                }
                LicenseResult blocked = LicenseResult.invalid(
                    LicenseStatus.VALIDATION_FAILED, "local:server_port_unresolved");
                return CompletableFuture.completedFuture(new LicenseInitResult(blocked, manager));
            }
            log().fine("[License] Bearer expired or rejected — re-activating with bbb_license.key");
            // The activation chain ends by calling this method again with the cached result, so
            // the seal refresh and grace handling here also apply after activation.
            return runLicenseActivationChain(manager, serverPort);
        }
        // Failures that do not call for reactivation go through applyOfflineGraceIfEligible, and
        // its result replaces the verify result whether or not grace applied.
        LicenseResult useResult = manager.applyOfflineGraceIfEligible(verifyResult);
        if (useResult.valid()) {
            refreshSeal(manager);
        }
        return CompletableFuture.completedFuture(new LicenseInitResult(useResult, manager));
    }

    /**
        Seals the bearer in-process and registers the cache file with {@link PluginGuard}.
     */
    public void registerPluginGuard(String dashboardPluginId, HttpLicenseManager manager) {
        Objects.requireNonNull(dashboardPluginId, "dashboardPluginId");
        // The bearer that is sealed and registered is read fresh from the key file, while the
        // prefix and grace deadline come from the manager's current state; LicenseEntry calls this
        // only after a valid init result.
        String bearer = BbbLicenseReader.read(plugin);
        // The lowercased plugin name is the key shared by LicenseSeal, PluginGuard and
        // refreshSeal, so all of them must use this same form.
        String pluginKey = plugin.getName().toLowerCase();
        LicenseSeal.set(pluginKey, bearer, manager.currentBearerPrefix(), manager.graceUntilMillis());
        Path cacheFile = LicenseCacheLocations.resolveCacheFile(plugin, dashboardPluginId);
        PluginGuard.register(pluginKey, cacheFile, bearer);
    }

    /**
        Starts the periodic {@link LicenseVerifyScheduler} for an {@link HttpLicenseManager}.
        Terminal verify failures invoke {@code onTerminalFailure} so the host can deactivate.
     */
    public LicenseVerifyScheduler startLicenseScheduler(LicenseManager manager,
                                                        Consumer<LicenseResult> onTerminalFailure) {
        Objects.requireNonNull(manager, "manager");
        Objects.requireNonNull(onTerminalFailure, "onTerminalFailure");
        // Dev licenses get no scheduler and this method returns null for them, so callers must
        // handle a null return; any manager other than HttpLicenseManager reaches the exception at
        // the end.
        if (manager instanceof HttpLicenseManager httpLicenseManager) {
            if (httpLicenseManager.isDevLicense()) {
                return null;
            }
            // The port is captured once here, so a periodic verify that needs reactivation uses
            // the port known at start, even if lastResolvedLicensePort changes later.
            int scheduledPort = this.lastResolvedLicensePort;
            Consumer<LicenseResult> verifyScheduleAction = verifyResult -> resolveLicenseAfterVerify(httpLicenseManager, scheduledPort, verifyResult)
                .whenComplete((afterReactivate, error) -> {
                    if (error != null) {
                        log().warning("[License] Periodic verify resolution failed: " + error.getMessage());
                        return;
                    }
                    // Two cases end the license: an invalid result with a terminal status,
                    // reported at once, and any other invalid result once the manager is outside
                    // offline grace. An invalid result still inside grace is tolerated until the
                    // next run, and an exceptional completion is only logged.
                    if (afterReactivate != null
                        && !afterReactivate.licenseResult().valid()
                        && afterReactivate.licenseResult().status().isTerminal()) {
                        onTerminalFailure.accept(afterReactivate.licenseResult());
                        return;
                    }
                    if (afterReactivate != null
                        && !afterReactivate.licenseResult().valid()
                        && !httpLicenseManager.isWithinOfflineGrace()) {
                        onTerminalFailure.accept(afterReactivate.licenseResult());
                    }
                });
            LicenseVerifyScheduler scheduler = new LicenseVerifyScheduler(
                manager,
                LicenseVerifyScheduler.DEFAULT_INTERVAL,
                verifyScheduleAction);
            // After each periodic verify the seal is refreshed and PluginGuard rechecks the same
            // lowercased key that registerPluginGuard registered.
            scheduler.setPostVerifyHook(() -> {
                refreshSeal(httpLicenseManager);
                PluginGuard.recheck(plugin.getName().toLowerCase());
            });
            scheduler.start();
            return scheduler;
        }
        throw new IllegalArgumentException("manager must be HttpLicenseManager");
    }

    /**
        Validates a configured port, falling back to Bukkit and {@code server.properties}.
     */
    public int resolveServerPort(int configuredPort) {
        // Precedence is a valid configured port, then the port Bukkit reports, then the first
        // server.properties candidate with a valid server-port. For example, configuredPort 0 with
        // Bukkit reporting 25565 returns 25565 without reading any file.
        if (isValidPort(configuredPort)) {
            log().fine("[License] Using server_port=" + configuredPort + " (source=config)");
            return configuredPort;
        }
        return resolveServerPort();
    }

    public int resolveServerPort() {
        int bukkitPort = plugin.getServer().getPort();
        if (isValidPort(bukkitPort)) {
            log().fine("[License] Using server_port=" + bukkitPort + " (source=bukkit)");
            return bukkitPort;
        }
        // Candidates are tried in order and the first valid value wins; a missing file, a missing
        // key, an out-of-range value, or a read or parse error moves on to the next candidate.
        for (Path candidate : candidateServerPropertyPaths()) {
            if (!Files.exists(candidate)) {
                continue;
            }
            String source = propertySourceLabel(candidate);
            try (BufferedReader reader = Files.newBufferedReader(candidate, StandardCharsets.UTF_8)) {
                Properties properties = new Properties();
                properties.load(reader);
                String value = properties.getProperty("server-port");
                if (value == null) {
                    continue;
                }
                // A value such as " 25565 " is trimmed to 25565; "abc" throws
                // NumberFormatException, which the catch logs before the loop continues.
                int parsed = Integer.parseInt(value.trim());
                if (isValidPort(parsed)) {
                    log().fine("[License] Using server_port=" + parsed + " (source=" + source + ")");
                    return parsed;
                }
            } catch (IOException | NumberFormatException e) {
                log().log(Level.WARNING, "[License] Could not parse server-port from " + candidate + ": " + e.getMessage());
            }
        }
        log().warning("[License] Could not resolve server port (bukkit reported " + bukkitPort
            + "); activation will not run until port is valid (1-65535). "
            + "If a bearer is cached, verify-only boot may still proceed after port retries.");
        // The invalid Bukkit value is returned as it is rather than 0; callers decide with
        // isValidPort, so any value outside 1..65535 counts as unresolved.
        return bukkitPort;
    }

    private static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }

    /**
     * There are up to three candidates: the working directory, the world container, and the
     * grandparent of the plugin's data folder. They may name the same file, which is then simply
     * read again.
     */
    private List<Path> candidateServerPropertyPaths() {
        List<Path> paths = new ArrayList<>();
        paths.add(Path.of("server.properties"));
        // The world container lookup is wrapped so that an exception there still lets the
        // data-folder candidate be added.
        try {
            paths.add(plugin.getServer().getWorldContainer().toPath().resolve("server.properties"));
        } catch (Exception ignored) {
        }
        // For a data folder plugins/Example, the parent is plugins and its parent is the directory
        // expected to hold server.properties.
        Path dataFolder = plugin.getDataFolder().toPath();
        Path pluginsDir = dataFolder.getParent();
        if (pluginsDir != null) {
            Path serverRoot = pluginsDir.getParent();
            if (serverRoot != null) {
                paths.add(serverRoot.resolve("server.properties"));
            }
        }
        return paths;
    }

    /**
     * Builds a short log label from the parent directory name and the file name:
     * /srv/mc/server.properties gives properties:mc/server.properties, and the bare relative path
     * server.properties, which has no parent, gives properties:server.properties.
     */
    private static String propertySourceLabel(Path path) {
        String leaf = path.getFileName() != null ? path.getFileName().toString() : "server.properties";
        Path serverRoot = path.getParent();
        if (serverRoot == null) {
            return "properties:" + leaf;
        }
        Path rootDir = serverRoot.getFileName();
        return rootDir != null ? "properties:" + rootDir + "/" + leaf : "properties:" + leaf;
    }

    private Logger log() {
        return plugin.getLogger();
    }

    // ─── Private ──────────────────────────────────────────────────────────────

    private CompletableFuture<LicenseInitResult> runLicenseActivationChain(HttpLicenseManager manager,
                                                                            int serverPort) {
        // Activation is never attempted with an invalid port; the same unresolved reason as the
        // other port checks is returned in an already completed future.
        if (!isValidPort(serverPort)) {
            LicenseResult fail = LicenseResult.invalid(
                LicenseStatus.VALIDATION_FAILED, "local:server_port_unresolved");
            return CompletableFuture.completedFuture(new LicenseInitResult(fail, manager));
        }
        log().fine("[License] Activating with server_port=" + serverPort);
        return manager.activate(serverPort).thenCompose(result -> {
            // The activate response is not returned directly. The manager's cached result after
            // activation is used, and only when nothing is cached is a failure built from the
            // response's error code, with status and reason both derived from that code.
            LicenseResult chainResult = manager.getCached()
                .orElseGet(() -> LicenseResult.invalid(
                    LicenseApiErrors.mapToStatus(result.errorCode(), true),
                    LicenseReasons.apiActivate(result.errorCode())));
            return resolveLicenseAfterVerify(manager, serverPort, chainResult);
        });
    }

    /**
     * Unlike registerPluginGuard, this updates the seal through refreshAfterVerify, and it reads
     * the key file again on every call.
     */
    private void refreshSeal(HttpLicenseManager manager) {
        LicenseSeal.refreshAfterVerify(
            plugin.getName().toLowerCase(),
            BbbLicenseReader.read(plugin),
            manager.currentBearerPrefix(),
            manager.graceUntilMillis());
    }
}
