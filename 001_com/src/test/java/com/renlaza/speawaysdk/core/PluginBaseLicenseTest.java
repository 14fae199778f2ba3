/*
 * Tests PluginBase's licence helpers by loading a Consumer plug-in into a PaperServer and pointing
 * HttpLicenseManager at a LicenseServer through a system property. Each test captures the LicTest
 * logger's records. Licence callbacks land on the server's main thread, so tests tick the server
 * until one arrives. Tests check which requests reached the licence server, the final status and
 * reason, the guard and seal state, and the log lines, covering enable, manual init, periodic
 * verify, logging, cache deletion and port resolution.
 */
package com.renlaza.speawaysdk.core;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.guard.PluginGuard;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseManager;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseStatus;
import com.renlaza.speawaysdk.license.LicenseVerifyScheduler;
import com.renlaza.speawaysdk.license.impl.HttpLicenseManager;
import com.renlaza.speawaysdk.license.impl.LicenseBootstrap;
import com.renlaza.speawaysdk.license.impl.LicenseCacheCodec;
import com.renlaza.speawaysdk.license.impl.LicenseSeal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.licensing.LicenseServer;
import standin.paper.PaperServer;

/** The licence helpers of PluginBase for a consumer plug-in on the Paper stand-in, against the refusing licence server. */
class PluginBaseLicenseTest {
    static final String ID = "dash-lic";
    /**
     * The field is static because the server creates the plug-in itself, and volatile because the
     * test thread writes it while the server's main thread reads it at enable.
     */
    static volatile Integer startPort;

    /** The consumer plug-in: starts its licence in onPluginEnable when startPort is set. */
    public static final class Consumer extends PluginBase {
        /**
         * Copy-on-write lists are used because callbacks add to them on the main thread while the
         * test thread reads them.
         */
        final List<LicenseInitResult> results = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        volatile boolean disabled;

        @Override
        protected void onPluginEnable() {
            // A null port skips licence work at enable, so tests can drive the helpers by hand.
            if (startPort != null) start(startPort);
        }

        @Override
        protected void onPluginDisable() {
            disabled = true;
        }

        void start(int port) {
            // Each result is recorded together with the thread that delivered it.
            initLicenseWhenReady(ID, port, r -> {
                results.add(r);
                threads.add(Thread.currentThread());
            });
        }

        /**
         * These wrappers expose PluginBase's protected helpers to the test.
         */
        CompletableFuture<LicenseInitResult> init(int port) { return initLicense(ID, port); }
        LicenseVerifyScheduler scheduler(LicenseManager m, java.util.function.Consumer<LicenseResult> f) { return startLicenseScheduler(m, f); }
        void failure(LicenseResult r) { logLicenseFailure(r); }
        void success(LicenseResult r) { logLicenseSuccess(r); }
        void deleteCache() { deleteLicenseCacheFile(ID); }
        int port(int fallback) { return resolveServerPort(fallback); }
        int port() { return resolveServerPort(); }
    }

    @TempDir Path dir;
    LicenseServer licence;
    PaperServer server;
    /** Held strongly: java.util.logging keeps loggers only weakly, and a collected one loses the handler. */
    static final Logger LOG = Logger.getLogger("LicTest");
    final List<LogRecord> logs = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { logs.add(r); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @BeforeEach
    void setUp() throws Exception {
        licence = LicenseServer.start();
        // HttpLicenseManager sends to the address in this property, and tearDown clears it.
        System.setProperty(HttpLicenseManager.ADDRESS_PROPERTY, licence.url());
        LOG.addHandler(handler);
        LOG.setLevel(Level.ALL);
        // startPort is static and outlives a test, so each test resets it before booting.
        startPort = null;
    }

    @AfterEach
    void tearDown() {
        if (server != null) server.stop();
        licence.stop();
        System.clearProperty(HttpLicenseManager.ADDRESS_PROPERTY);
        LOG.removeHandler(handler);
    }

    Consumer boot(Integer port, String key) throws Exception {
        startPort = port;
        Path data = dir.resolve("plugins/LicTest");
        Files.createDirectories(data);
        // The key file is written with a trailing newline into the plug-in data folder before the
        // server starts.
        if (key != null) Files.writeString(data.resolve("bbb_license.key"), key + "\n");
        server = PaperServer.start(dir);
        Consumer plugin = (Consumer) server.loadPlugin("license/consumer.yml");
        server.enablePlugins();
        return plugin;
    }

    /**
     * Ticks the server one tick at a time with 2 ms pauses for up to 10 seconds, then requires
     * exactly one callback.
     */
    LicenseInitResult await(Consumer plugin) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (plugin.results.isEmpty() && System.nanoTime() < end) {
            server.tick(1);
            Thread.sleep(2);
        }
        assertEquals(1, plugin.results.size(), "one callback");
        return plugin.results.getFirst();
    }

    List<String> logged(Level level) {
        return logs.stream().filter(r -> r.getLevel() == level).map(LogRecord::getMessage).toList();
    }

    @Test
    void enableEndsInTheRefusalOnceOnTheMainThread() throws Exception {
        Consumer plugin = boot(25570, "KEY-123");
        LicenseResult result = await(plugin).licenseResult();

        // The callback ran on the server's main thread.
        assertSame(server.mainThread(), plugin.threads.getFirst());
        assertFalse(result.valid());
        assertEquals(LicenseStatus.REFUSED, result.status());
        assertEquals("activate:refused", result.reason());
        LicenseServer.Request request = licence.requests().getFirst();
        assertEquals("/activate", request.path());
        // The activation body carries the key, the port and the plug-in version.
        assertTrue(request.body().contains("\"key\":\"KEY-123\"") && request.body().contains("\"port\":25570")
                && request.body().contains("\"pluginVersion\":\"1.4.0-beta.2\""), request.body());
        // A refusal writes no cache, and the seal and the guard, both looked up by lowercase name,
        // stay shut.
        assertFalse(Files.exists(dir.resolve("plugins/LicTest/.renlaza/licenses/" + ID + ".cache")));
        assertFalse(LicenseSeal.isValid("lictest"));
        assertFalse(PluginGuard.isOpen("lictest"));

        // 1250 more ticks bring no second callback, no further request and no no-answer warning.
        server.tick(1250);
        assertEquals(1, plugin.results.size());
        assertEquals(1, licence.requests().size());
        assertTrue(logged(Level.WARNING).stream().noneMatch(m -> m.contains("No answer")));
    }

    @Test
    void initLicenseGivesTheRefusalAndWithoutAPortSendsNothing() throws Exception {
        Consumer plugin = boot(null, "KEY-123");

        LicenseResult refused = server.call(() -> plugin.init(25570)).get(10, TimeUnit.SECONDS).licenseResult();
        assertEquals(LicenseStatus.REFUSED, refused.status());
        // Port 0 fails locally before any request, so only the first call reached the licence
        // server.
        LicenseResult noPort = server.call(() -> plugin.init(0)).get(10, TimeUnit.SECONDS).licenseResult();
        assertEquals(LicenseStatus.VALIDATION_FAILED, noPort.status());
        assertEquals("local:server_port_unresolved", noPort.reason());
        assertEquals(1, licence.requests().size());
    }

    @Test
    void periodicVerifyReactivatesOnceAndReportsTheRefusal() throws Exception {
        Consumer plugin = boot(25570, "KEY-123");
        HttpLicenseManager manager = (HttpLicenseManager) await(plugin).manager();
        // startLicenseScheduler is called on the main thread and stopped at once; only its
        // creation is checked.
        LicenseVerifyScheduler viaBase = server.call(() -> plugin.scheduler(manager, r -> { }));
        assertNotNull(viaBase);
        viaBase.stop();

        LicenseBootstrap boot = new LicenseBootstrap(plugin);
        List<LicenseResult> verified = new CopyOnWriteArrayList<>();
        AtomicInteger hooks = new AtomicInteger();
        CompletableFuture<LicenseInitResult> resolved = new CompletableFuture<>();
        // The scheduler verifies every 20 ms, and the first result is handed to the bootstrap,
        // which activates again.
        LicenseVerifyScheduler scheduler = new LicenseVerifyScheduler(manager, Duration.ofMillis(20), r -> {
            verified.add(r);
            if (verified.size() == 1) boot.resolveLicenseAfterVerify(manager, 25570, r).thenAccept(resolved::complete);
        });
        scheduler.setPostVerifyHook(hooks::incrementAndGet);
        scheduler.start();
        LicenseResult outcome = resolved.get(10, TimeUnit.SECONDS).licenseResult();
        // The hook runs after the callback, in the same run.
        for (int i = 0; i < 200 && hooks.get() == 0; i++) Thread.sleep(5);
        scheduler.stop();

        assertEquals("verify:bearer_expired", verified.getFirst().reason());
        assertTrue(hooks.get() >= 1);
        assertEquals(LicenseStatus.REFUSED, outcome.status());
        assertTrue(outcome.status().isTerminal());
        // There are two activations: the one at enable and the one after the first verify.
        assertEquals(2, licence.requests().stream().filter(r -> r.path().equals("/activate")).count());
        // A refused activation is final: resolving it sends nothing more.
        assertEquals(outcome, boot.resolveLicenseAfterVerify(manager, 25570, outcome).get().licenseResult());
        int runs = verified.size();
        // 80 ms spans four 20 ms periods with no new run after stop, and the two activations stay
        // the only requests.
        Thread.sleep(80);
        assertEquals(runs, verified.size(), "stop ends the runs");
        assertEquals(2, licence.requests().size());
    }

    @Test
    void failureLogGivesStatusReasonPortAndGuidance() throws Exception {
        Consumer plugin = boot(25570, "KEY-123");
        LicenseResult result = await(plugin).licenseResult();
        logs.clear();
        server.run(() -> plugin.failure(result));
        // A blank reason gives a log line with the status alone.
        server.run(() -> plugin.failure(LicenseResult.invalid(LicenseStatus.UNREACHABLE, " ")));

        List<String> severe = logged(Level.SEVERE);
        // The lines come in order: status and reason, then the last resolved port, then the status
        // guidance lines.
        assertEquals("[License] REFUSED: activate:refused", severe.get(0));
        assertEquals("[License] Last resolved server_port=25570", severe.get(1));
        for (String line : LicenseStatus.REFUSED.userGuidance("activate:refused")) assertTrue(severe.contains("[License] " + line));
        assertTrue(severe.contains("[License] UNREACHABLE"));
    }

    @Test
    void cardOnlyForAValidResult() throws Exception {
        Consumer plugin = boot(null, null);
        server.run(() -> plugin.success(LicenseResult.invalid(LicenseStatus.REFUSED, "activate:refused")));
        // An invalid result prints nothing on the console.
        assertTrue(server.console().shown().messages().isEmpty());

        server.run(() -> plugin.success(LicenseResult.active("test")));
        String card = String.join("\n", server.console().shown().messages().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList());
        // The card shows the plug-in name, its version and BETA.
        assertTrue(card.contains("LicTest") && card.contains("1.4.0-beta.2") && card.contains("BETA"), card);
        assertTrue(card.contains("License activated"), card);
    }

    @Test
    void guardStaysClosedWithoutAValidAnswerAndDisableGoesOn() throws Exception {
        Consumer plugin = boot(null, null);
        Path cache = dir.resolve("plugins/LicTest/.renlaza/licenses/" + ID + ".cache");
        // The guard is registered with the cache path and key, and stays closed while there is no
        // valid answer.
        PluginGuard.register("LicTest", cache, "KEY-123");
        assertFalse(PluginGuard.isOpen("lictest"));

        // A cache the owner of the key writes himself, valid for a year, opens nothing.
        Files.createDirectories(cache.getParent());
        String hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                .digest("KEY-123".getBytes())).substring(0, 16);
        long year = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        Files.write(cache, LicenseCacheCodec.encrypt("{\"tokenHash\":\"" + hash + "\",\"graceUntilMillis\":" + year + "}", "KEY-123"));
        PluginGuard.recheck("lictest");
        assertFalse(PluginGuard.isOpen("lictest"));

        // Disabling still runs onPluginDisable while the guard is closed.
        server.disable(plugin);
        assertTrue(plugin.disabled);
        assertFalse(PluginGuard.isOpen("lictest"));
    }

    @Test
    void cacheDeletionRemovesBothFilesAndWarnsOnError() throws Exception {
        Consumer plugin = boot(null, null);
        Path data = dir.resolve("plugins/LicTest");
        Path cache = data.resolve(".renlaza/licenses/" + ID + ".cache");
        Files.createDirectories(cache.getParent());
        Files.writeString(cache, "x");
        // The cache exists in two places, under .renlaza/licenses and directly in the data folder,
        // and deleteCache removes both.
        Files.writeString(data.resolve(ID + ".cache"), "x");
        server.run(plugin::deleteCache);
        assertFalse(Files.exists(cache));
        assertFalse(Files.exists(data.resolve(ID + ".cache")));

        // Turning the cache path into a non-empty folder makes deletion fail, and the failure is
        // logged as a warning instead of being thrown.
        Files.createDirectories(cache.resolve("inside"));
        server.run(plugin::deleteCache);
        assertTrue(logged(Level.WARNING).stream().anyMatch(m -> m.startsWith("[License] Could not delete license cache: ")));
    }

    @Test
    void serverPortFromConfigServerOrPropertiesElseRetriesEndUnresolved() throws Exception {
        // server-port=0 gives no port, so the explicit fallback 25580 is used; with no fallback
        // the result is 0 and a warning is logged.
        Files.writeString(dir.resolve("server.properties"), "server-port=0\n");
        Consumer plugin = boot(null, "KEY-123");
        assertEquals(25580, (int) server.call(() -> plugin.port(25580)));
        assertEquals(0, (int) server.call(plugin::port));
        assertTrue(logged(Level.WARNING).stream().anyMatch(m -> m.startsWith("[License] Could not resolve server port")));

        // A start with port 0 ends in server_port_unresolved with no request sent.
        server.run(() -> plugin.start(0));
        LicenseResult result = await(plugin).licenseResult();
        assertEquals("local:server_port_unresolved", result.reason());
        assertTrue(licence.requests().isEmpty());

        // A nonzero value in server.properties is then read, but a port set on the server takes
        // precedence over it.
        Files.writeString(dir.resolve("server.properties"), "server-port=25599\n");
        assertEquals(25599, (int) server.call(() -> plugin.port(0)));
        server.setPort(25565);
        assertEquals(25565, (int) server.call(plugin::port));
    }

    @Test
    void missingKeyFileIsLoggedAndRefused() throws Exception {
        Consumer plugin = boot(25570, null);
        assertEquals(LicenseStatus.REFUSED, await(plugin).licenseResult().status());
        assertTrue(logged(Level.SEVERE).stream().anyMatch(m -> m.contains("No license key")));
        // Without a key file an activation request is still sent, and it is refused.
        assertTrue(licence.requests().getFirst().body().contains("\"key\":\"" + "0".repeat(64) + "\""));
    }

    @Test
    void unreachableHostIsANonTerminalFailureWithoutLoop() throws Exception {
        int closed;
        // Binds a free loopback port and closes it at once, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        System.setProperty(HttpLicenseManager.ADDRESS_PROPERTY, "http://127.0.0.1:" + closed);
        Consumer plugin = boot(25570, "KEY-123");
        LicenseResult result = await(plugin).licenseResult();

        assertFalse(result.valid());
        assertEquals(LicenseStatus.UNREACHABLE, result.status());
        assertFalse(result.status().isTerminal());
        assertEquals("activate:unreachable", result.reason());
        // 200 more ticks bring no second callback, so the unreachable failure is not retried in
        // that time.
        server.tick(200);
        assertEquals(1, plugin.results.size());
    }
}
