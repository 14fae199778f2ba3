package com.renlaza.speawaysdk.velocity.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Inject;
import com.renlaza.speawaysdk.license.LicenseInitResult;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseStatus;
import com.renlaza.speawaysdk.license.impl.HttpLicenseManager;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.licensing.LicenseServer;
import standin.velocity.VelocityHost;

/** The licence helpers of VelocityPluginBase for a consumer plug-in on the Velocity stand-in, against the refusing licence server. */
class VelocityPluginBaseLicenseTest {
    static volatile boolean start;
    static final List<LicenseInitResult> RESULTS = new CopyOnWriteArrayList<>();
    static final List<String> THREADS = new CopyOnWriteArrayList<>();

    @Plugin(id = "VelLic", name = "VelLic", version = "2.0.1")
    public static final class Consumer extends VelocityPluginBase {
        @Inject
        public Consumer(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
            super(server, logger, dataDirectory);
        }

        @Override
        protected void onProxyInitialize() {
            if (start) {
                initLicenseWhenReady("dash-vel", "VelLic Proxy", Consumer.class, 0, r -> {
                    RESULTS.add(r);
                    THREADS.add(Thread.currentThread().getName());
                });
            }
        }

        @Override
        protected void onProxyShutdown() {
        }

        void failure(LicenseResult r) { logLicenseFailure(r); }
        void success(LicenseResult r) { logLicenseSuccess(r); }
    }

    @TempDir Path dir;
    LicenseServer licence;
    VelocityHost host;

    @BeforeEach
    void setUp() throws Exception {
        licence = LicenseServer.start();
        System.setProperty(HttpLicenseManager.ADDRESS_PROPERTY, licence.url());
        RESULTS.clear();
        THREADS.clear();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (host != null) host.stop();
        licence.stop();
        System.clearProperty(HttpLicenseManager.ADDRESS_PROPERTY);
    }

    @Test
    void initEndsInTheRefusalInAProxyTask() throws Exception {
        // An IPv6 bind in the proxy root's velocity.toml gives the port.
        Files.writeString(dir.resolve("velocity.toml"), "bind = \"[::]:25577\"\n");
        Files.createDirectories(dir.resolve("plugins/VelLic"));
        Files.writeString(dir.resolve("plugins/VelLic/bbb_license.key"), "VEL-KEY");
        start = true;
        host = VelocityHost.start(dir);
        Consumer plugin = (Consumer) host.load(Consumer.class);
        long end = System.currentTimeMillis() + 10_000;
        while (RESULTS.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5);
        host.flush();

        assertEquals(1, RESULTS.size());
        assertTrue(THREADS.getFirst().startsWith("Velocity Task Scheduler"), THREADS.getFirst());
        LicenseResult result = RESULTS.getFirst().licenseResult();
        assertEquals(LicenseStatus.REFUSED, result.status());
        assertEquals("activate:refused", result.reason());
        String body = licence.requests().getFirst().body();
        assertTrue(body.contains("\"key\":\"VEL-KEY\"") && body.contains("\"port\":25577")
                && body.contains("\"pluginVersion\":\"2.0.1\"") && body.contains("\"networkMode\":\"proxy\""), body);

        List<String> severe = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { severe.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        plugin.getLogger().addHandler(handler);
        try {
            plugin.failure(result);
        } finally {
            plugin.getLogger().removeHandler(handler);
        }
        assertEquals(List.of("[License] REFUSED: activate:refused", "[License] Last resolved server_port=25577"), severe.subList(0, 2));
    }

    @Test
    void cardOnlyForAValidResult() throws Exception {
        start = false;
        host = VelocityHost.start(dir);
        Consumer plugin = (Consumer) host.load(Consumer.class);
        plugin.success(LicenseResult.invalid(LicenseStatus.REFUSED, "activate:refused"));
        assertTrue(host.getConsoleCommandSource().messages().isEmpty());

        plugin.success(LicenseResult.active("test"));
        String card = String.join("\n", host.getConsoleCommandSource().messages().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList());
        assertTrue(card.contains("VelLic") && card.contains("2.0.1") && card.contains("License activated"), card);
    }
}
