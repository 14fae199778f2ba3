/*
 * Drives license startup for a Velocity plugin. It finds the proxy's bind port, either from the
 * configured value or from a velocity.toml bind line, retrying on the Velocity scheduler. It then
 * builds a LicenseConfig and HttpLicenseManager and either verifies an existing unexpired bearer
 * token or runs activation. Every verify or activation result goes through
 * resolveLicenseAfterVerify, which chooses between success, reactivation and offline grace, and
 * refreshes the LicenseSeal on success. The one mutable field, lastResolvedLicensePort, is read by
 * the telemetry supplier and captured by startLicenseScheduler, so the scheduler should be started
 * only after init has set it.
 */
package com.renlaza.speawaysdk.velocity.license;

import com.renlaza.speawaysdk.guard.PluginGuard;
import com.renlaza.speawaysdk.license.LicenseApiErrors;
import com.renlaza.speawaysdk.license.LicenseConfig;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseManager;
import com.renlaza.speawaysdk.license.LicenseReasons;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseStatus;
import com.renlaza.speawaysdk.license.LicenseVerifyScheduler;
import com.renlaza.speawaysdk.license.impl.HttpLicenseManager;
import com.renlaza.speawaysdk.license.impl.LicenseSeal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * License bootstrap for Velocity plugins.
 */
public final class VelocityLicenseBootstrap {

    /** Attempts to find the {@code velocity.toml} bind line before giving up. */
    private static final int LICENSE_PORT_MAX_ATTEMPTS = 20;
    /**
     * Delay between bind-port attempts. With 20 attempts this gives about 20 × 250 ms = 5 s before
     * falling back to port-less init.
     */
    private static final long LICENSE_PORT_RETRY_MILLIS = 250L;
    private static final Pattern BIND_PATTERN =
            Pattern.compile("bind\\s*=\\s*\"[^\"]*:(\\d+)\"");

    private final VelocityLicenseContext context;
    /**
     * Last port resolved or used for init, with 0 meaning unresolved. The telemetry supplier reads
     * it on each snapshot, so telemetry reflects the value at that moment.
     */
    private int lastResolvedLicensePort;

    public VelocityLicenseBootstrap(VelocityLicenseContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    public int lastResolvedLicensePort() {
        return lastResolvedLicensePort;
    }

    /**
     * Reads the key through VelocityBbbLicenseReader and deletes any legacy cache for this id
     * before resolving the current cache path. Both init methods call this anew, so each init
     * rereads the key file.
     */
    public LicenseConfig buildLicenseConfig(String dashboardPluginId) {
        Objects.requireNonNull(dashboardPluginId, "pluginId");
        String licenseKey = VelocityBbbLicenseReader.read(
                context.classLoader(),
                context.dataDirectory(),
                context.pluginKey(),
                context.logger());
        VelocityLicenseCacheLocations.deleteLegacyCacheIfPresent(
                context.dataDirectory(), dashboardPluginId);
        Path cachePath = VelocityLicenseCacheLocations.resolveCacheFile(
                context.dataDirectory(), dashboardPluginId);
        return LicenseConfig.of(licenseKey, dashboardPluginId, cachePath);
    }

    /**
     * The supplier lambda reads lastResolvedLicensePort when the manager asks for a snapshot, not
     * when the manager is constructed.
     */
    public HttpLicenseManager createLicenseManager(LicenseConfig config) {
        return new HttpLicenseManager(config, () -> VelocityLicenseTelemetry.snapshot(
                context.server(),
                config.pluginId(),
                context.pluginVersion(),
                lastResolvedLicensePort,
                context.logger()));
    }

    /**
     * Makes one resolve attempt per call and otherwise reschedules itself with attempt + 1 after
     * LICENSE_PORT_RETRY_MILLIS. Callers start at 0; once attempt reaches
     * LICENSE_PORT_MAX_ATTEMPTS it falls back to initLicenseWithoutPort. In every finishing branch
     * onComplete runs through runSync rather than on the future's completing thread.
     */
    public void scheduleLicensePortRetry(
            String dashboardPluginId,
            int configuredPort,
            int attempt,
            Consumer<LicenseInitResult> onComplete) {
        int port = resolveBindPort(configuredPort);
        // Stored even when it is 0, so telemetry during retries reports the unresolved state.
        lastResolvedLicensePort = port;
        if (isValidPort(port)) {
            initLicense(dashboardPluginId, port).thenAccept(result ->
                    runSync(() -> onComplete.accept(result)));
            return;
        }
        if (attempt >= LICENSE_PORT_MAX_ATTEMPTS) {
            log().severe("[License] Could not resolve bind port after "
                    + LICENSE_PORT_MAX_ATTEMPTS + " attempts.");
            initLicenseWithoutPort(dashboardPluginId).thenAccept(result ->
                    runSync(() -> onComplete.accept(result)));
            return;
        }
        context.server().getScheduler()
                .buildTask(context.pluginInstance(), () -> scheduleLicensePortRetry(
                        dashboardPluginId, configuredPort, attempt + 1, onComplete))
                .delay(LICENSE_PORT_RETRY_MILLIS, TimeUnit.MILLISECONDS)
                .schedule();
    }

    /**
     * Builds a fresh config and manager, then verifies an unexpired bearer token if one exists;
     * otherwise it goes straight to activation.
     */
    public CompletableFuture<LicenseInitResult> initLicense(String dashboardPluginId, int port) {
        LicenseConfig config = buildLicenseConfig(dashboardPluginId);
        HttpLicenseManager manager = createLicenseManager(config);
        manager.init(port);
        // Set again here because this public method can be called without
        // scheduleLicensePortRetry.
        lastResolvedLicensePort = port;

        if (manager.hasBearerToken() && !manager.isBearerExpired()) {
            return manager.verify().thenCompose(result ->
                    resolveLicenseAfterVerify(manager, port, result));
        }
        return runLicenseActivationChain(manager, port);
    }

    /**
     * Without a port activation cannot run, so only an existing unexpired bearer can succeed.
     * Otherwise it completes at once with VALIDATION_FAILED and the reason
     * local:server_port_unresolved.
     */
    public CompletableFuture<LicenseInitResult> initLicenseWithoutPort(String dashboardPluginId) {
        LicenseConfig config = buildLicenseConfig(dashboardPluginId);
        HttpLicenseManager manager = createLicenseManager(config);
        manager.init(0);
        lastResolvedLicensePort = 0;

        if (manager.hasBearerToken() && !manager.isBearerExpired()) {
            return manager.verify().thenCompose(result ->
                    resolveLicenseAfterVerify(manager, 0, result));
        }
        LicenseResult failed = LicenseResult.invalid(
                LicenseStatus.VALIDATION_FAILED,
                "local:server_port_unresolved");
        return CompletableFuture.completedFuture(new LicenseInitResult(failed, manager));
    }

    /**
     * Central decision point, also reused by the periodic scheduler. A valid result refreshes the
     * seal and is returned as is. A failure that LicenseApiErrors marks for reactivation leads to
     * activation when a port is known, or to offline grace when none is. Any other failure goes
     * through applyOfflineGraceIfEligible.
     */
    public CompletableFuture<LicenseInitResult> resolveLicenseAfterVerify(
            HttpLicenseManager manager, int port, LicenseResult result) {
        if (result.valid()) {
            refreshSeal(manager);
            return CompletableFuture.completedFuture(new LicenseInitResult(result, manager));
        }
        if (LicenseApiErrors.shouldReactivateAfterVerifyFailure(result)) {
            // With port 0, activation would only fail, so offline grace is the only way to stay
            // valid.
            if (!isValidPort(port)) {
                LicenseResult offline = manager.applyOfflineGraceIfEligible(result);
                if (offline.valid()) {
                    refreshSeal(manager);
                    return CompletableFuture.completedFuture(new LicenseInitResult(offline, manager));
                }
                LicenseResult unresolved = LicenseResult.invalid(
                        LicenseStatus.VALIDATION_FAILED,
                        "local:server_port_unresolved");
                return CompletableFuture.completedFuture(new LicenseInitResult(unresolved, manager));
            }
            log().fine("[License] Bearer expired or rejected — re-activating with bbb_license.key");
            // runLicenseActivationChain feeds its outcome back into this method, so the activation
            // result is judged by the same rules.
            return runLicenseActivationChain(manager, port);
        }
        // A failure that needs no reactivation may still be turned valid by the manager's offline
        // grace; the seal is refreshed only in that case.
        LicenseResult effective = manager.applyOfflineGraceIfEligible(result);
        if (effective.valid()) {
            refreshSeal(manager);
        }
        return CompletableFuture.completedFuture(new LicenseInitResult(effective, manager));
    }

    /**
     * Seals the current key, bearer prefix and grace deadline, then registers the plugin with
     * PluginGuard using the same cache path as buildLicenseConfig. VelocityLicenseEntry calls this
     * only after a valid init result.
     */
    public void registerPluginGuard(String dashboardPluginId, HttpLicenseManager manager) {
        Objects.requireNonNull(dashboardPluginId, "dashboardPluginId");
        String licenseKey = VelocityBbbLicenseReader.read(
                context.classLoader(),
                context.dataDirectory(),
                context.pluginKey(),
                context.logger());
        String pluginKey = context.pluginKey();
        LicenseSeal.set(pluginKey, licenseKey, manager.currentBearerPrefix(), manager.graceUntilMillis());
        Path cachePath = VelocityLicenseCacheLocations.resolveCacheFile(
                context.dataDirectory(), dashboardPluginId);
        PluginGuard.register(pluginKey, cachePath, licenseKey);
    }

    /**
     * Returns null for a dev license, so callers must allow for having no scheduler. The port is
     * captured once here, so later changes to lastResolvedLicensePort do not reach the periodic
     * reactivation path.
     */
    public LicenseVerifyScheduler startLicenseScheduler(
            LicenseManager manager, Consumer<LicenseResult> onTerminalFailure) {
        Objects.requireNonNull(manager, "manager");
        Objects.requireNonNull(onTerminalFailure, "onTerminalFailure");
        if (!(manager instanceof HttpLicenseManager http)) {
            throw new IllegalArgumentException("manager must be HttpLicenseManager");
        }
        if (http.isDevLicense()) {
            return null;
        }
        int port = lastResolvedLicensePort;
        // Each periodic failure is first passed through resolveLicenseAfterVerify, so reactivation
        // or grace can recover it. onTerminalFailure fires only when the resolved result is still
        // invalid and either its status is terminal or the manager is outside offline grace.
        // Exceptions are only logged.
        Consumer<LicenseResult> resolvingFailureSink = result ->
                resolveLicenseAfterVerify(http, port, result)
                        .whenComplete((outcome, error) -> {
                            if (error != null) {
                                log().warning("[License] Periodic verify resolution failed: "
                                        + error.getMessage());
                                return;
                            }
                            if (outcome != null && !outcome.licenseResult().valid()
                                    && outcome.licenseResult().status().isTerminal()) {
                                onTerminalFailure.accept(outcome.licenseResult());
                            } else if (outcome != null && !outcome.licenseResult().valid()
                                    && !http.isWithinOfflineGrace()) {
                                onTerminalFailure.accept(outcome.licenseResult());
                            }
                        });
        LicenseVerifyScheduler scheduler =
                new LicenseVerifyScheduler(manager, LicenseVerifyScheduler.DEFAULT_INTERVAL,
                        resolvingFailureSink);
        // After each verify the seal is refreshed before PluginGuard.recheck runs for this plugin
        // key.
        scheduler.setPostVerifyHook(() -> {
            refreshSeal(http);
            PluginGuard.recheck(context.pluginKey());
        });
        scheduler.start();
        return scheduler;
    }

    /**
     * A valid configured port wins. Otherwise each candidate velocity.toml is tried in order,
     * skipping missing files, files without a bind match, and out-of-range ports. I/O and parse
     * errors are logged and the next candidate is tried. Returns 0 when nothing works, which
     * callers treat as unresolved.
     */
    public int resolveBindPort(int configuredPort) {
        if (isValidPort(configuredPort)) {
            log().fine("[License] Using server_port=" + configuredPort + " (source=config)");
            return configuredPort;
        }
        for (Path tomlPath : candidateVelocityTomlPaths()) {
            if (!Files.isRegularFile(tomlPath)) {
                continue;
            }
            try {
                String content = Files.readString(tomlPath, StandardCharsets.UTF_8);
                Matcher matcher = BIND_PATTERN.matcher(content);
                if (!matcher.find()) {
                    continue;
                }
                // group(1) holds only digits, so NumberFormatException arises only for values too
                // large for an int, e.g. 99999999999.
                int parsed = Integer.parseInt(matcher.group(1));
                if (!isValidPort(parsed)) {
                    continue;
                }
                log().fine("[License] Using server_port=" + parsed + " (source=velocity.toml)");
                return parsed;
            } catch (IOException | NumberFormatException e) {
                log().log(Level.WARNING,
                        "[License] Could not parse bind from " + tomlPath + ": " + e.getMessage());
            }
        }
        log().warning("[License] Could not resolve Velocity bind port; activation may fail until port is valid.");
        return 0;
    }

    /**
     * A port outside 1..65535 fails at once without calling the manager. After activate, the
     * manager's cached result is preferred; if there is none, an invalid result is built from the
     * activation error code.
     */
    private CompletableFuture<LicenseInitResult> runLicenseActivationChain(
            HttpLicenseManager manager, int port) {
        if (!isValidPort(port)) {
            LicenseResult failed = LicenseResult.invalid(
                    LicenseStatus.VALIDATION_FAILED,
                    "local:server_port_unresolved");
            return CompletableFuture.completedFuture(new LicenseInitResult(failed, manager));
        }
        log().fine("[License] Activating with server_port=" + port);
        return manager.activate(port).thenCompose(activation ->
                resolveLicenseAfterVerify(manager, port, manager.getCached()
                        .orElseGet(() -> LicenseResult.invalid(
                                LicenseApiErrors.mapToStatus(activation.errorCode(), true),
                                LicenseReasons.apiActivate(activation.errorCode())))));
    }

    /**
     * Rereads the key file on each refresh and pairs it with the manager's current bearer prefix
     * and grace deadline.
     */
    private void refreshSeal(HttpLicenseManager manager) {
        String pluginKey = context.pluginKey();
        LicenseSeal.refreshAfterVerify(
                pluginKey,
                VelocityBbbLicenseReader.read(
                        context.classLoader(),
                        context.dataDirectory(),
                        pluginKey,
                        context.logger()),
                manager.currentBearerPrefix(),
                manager.graceUntilMillis());
    }

    /**
     * Schedules the task with no delay on the plugin's Velocity scheduler, moving callbacks off
     * the thread that completed the future.
     */
    private void runSync(Runnable task) {
        context.server().getScheduler().buildTask(context.pluginInstance(), task).schedule();
    }

    /**
     * Checks velocity.toml in the working directory first, then one in the proxy root, two levels
     * above this plugin's data directory (plugins/<id>).
     */
    private List<Path> candidateVelocityTomlPaths() {
        List<Path> paths = new ArrayList<>();
        paths.add(Path.of("velocity.toml"));
        Path pluginsDir = context.dataDirectory().toAbsolutePath().getParent();
        Path proxyRoot = pluginsDir != null ? pluginsDir.getParent() : null;
        if (proxyRoot != null) {
            paths.add(proxyRoot.resolve("velocity.toml"));
        }
        return paths;
    }

    /**
     * Accepts 1..65535 inclusive; 0 serves as the unresolved marker throughout this class.
     */
    private static boolean isValidPort(int port) {
        return port > 0 && port <= 65_535;
    }

    private Logger log() {
        return context.logger();
    }
}
