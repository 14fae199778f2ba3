/*
 * Runs consumer plug-ins built on VelocityPluginBase against a LicenseServer that refuses
 * activation, both in-process through VelocityHost and as a separate proxy process that loads
 * plug-in jars. The host builds plug-ins by injection, so static fields carry state across: start
 * decides whether onProxyInitialize begins the licence flow, and RESULTS and THREADS record each
 * callback and its thread. setUp points HttpLicenseManager at the licence server through a system
 * property and clears the lists; tearDown stops both servers and removes the property.
 */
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
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.licensing.LicenseServer;
import standin.velocity.VelocityHost;

/** The licence helpers of VelocityPluginBase for a consumer plug-in on the Velocity stand-in, against the refusing licence server. */
class VelocityPluginBaseLicenseTest {
    /**
     * Set by a test before the host loads Consumer; volatile so the write is visible to whichever
     * thread runs onProxyInitialize.
     */
    static volatile boolean start;
    /**
     * Copy-on-write lists because the callback adds from a proxy scheduler thread while the test
     * thread polls and reads them.
     */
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
                // The tests put the key in bbb_license.key under the plug-in's data directory and
                // then find it in the request body.
                initLicenseWhenReady("dash-vel", "VelLic Proxy", Consumer.class, 0, r -> {
                    RESULTS.add(r);
                    THREADS.add(Thread.currentThread().getName());
                });
            }
        }

        @Override
        protected void onProxyShutdown() {
        }

        /**
         * Package-private bridges to the protected log helpers, so a test can call them on a
         * loaded instance.
         */
        void failure(LicenseResult r) { logLicenseFailure(r); }
        void success(LicenseResult r) { logLicenseSuccess(r); }
    }

    /** A consumer in a plug-in jar of its own: its base class and the licence helpers come from the SDK's jar. */
    @Plugin(id = "jarconsumer", name = "JarConsumer", version = "1.0")
    public static final class JarConsumer extends VelocityPluginBase {
        @Inject
        public JarConsumer(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
            super(server, logger, dataDirectory);
        }

        @Override
        protected void onProxyInitialize() {
            // Logs "licence <status>" so the proxy-process test can spot the result in the child's
            // output.
            initLicenseWhenReady("dash-jar", "JarConsumer", JarConsumer.class, 0,
                    r -> getLogger().info("licence " + r.licenseResult().status()));
        }

        @Override
        protected void onProxyShutdown() {
        }
    }

    /** Left out of the jar of {@link Orphan}, whose main class then cannot be loaded. */
    public static class OrphanBase {
    }

    /**
     * Broken.jar holds this class but not OrphanBase, so loading its main class fails; the test
     * expects a "Could not load Broken.jar" line while the other jars still load.
     */
    public static final class Orphan extends OrphanBase {
    }

    @TempDir Path dir;
    LicenseServer licence;
    VelocityHost host;

    @BeforeEach
    void setUp() throws Exception {
        licence = LicenseServer.start();
        // Set before any plug-in starts its licence check, so every request reaches this server.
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
        // Set before the host loads Consumer so onProxyInitialize starts the licence flow.
        start = true;
        host = VelocityHost.start(dir);
        Consumer plugin = (Consumer) host.load(Consumer.class);
        // Polls every 5 ms, for up to 10 s, for the asynchronous callback.
        long end = System.currentTimeMillis() + 10_000;
        while (RESULTS.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5);
        host.flush();

        assertEquals(1, RESULTS.size());
        // The callback must run in a Velocity scheduler task, not on the thread that loaded the
        // plug-in.
        assertTrue(THREADS.getFirst().startsWith("Velocity Task Scheduler"), THREADS.getFirst());
        LicenseResult result = RESULTS.getFirst().licenseResult();
        assertEquals(LicenseStatus.REFUSED, result.status());
        assertEquals("activate:refused", result.reason());
        String body = licence.requests().getFirst().body();
        // The activation request carries the key from the file, port 25577 from the IPv6 bind, the
        // version from the @Plugin annotation and the proxy network mode.
        assertTrue(body.contains("\"key\":\"VEL-KEY\"") && body.contains("\"port\":25577")
                && body.contains("\"pluginVersion\":\"2.0.1\"") && body.contains("\"networkMode\":\"proxy\""), body);

        List<String> severe = new CopyOnWriteArrayList<>();
        // Captures each record logged during the failure call; it is removed in finally so it
        // doesn't stay on the plug-in's logger.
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
        // The first two records are the status with its reason, then the port last resolved from
        // velocity.toml.
        assertEquals(List.of("[License] REFUSED: activate:refused", "[License] Last resolved server_port=25577"), severe.subList(0, 2));
    }

    /** Writes a jar of the given entries; a Path value is copied from that file. */
    static void jar(Path jar, Map<String, Object> entries) throws Exception {
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                // A Path value is copied byte for byte from disk; any other value must be a String
                // and is encoded with the platform default charset.
                zip.write(e.getValue() instanceof Path file ? Files.readAllBytes(file) : ((String) e.getValue()).getBytes());
            }
        }
    }

    static Path classFile(Class<?> type) {
        // Resolved against the working directory, so the test expects to run from the module root.
        return Path.of("target/test-classes", type.getName().replace('.', '/') + ".class");
    }

    @Test
    void aConsumerJarBesideTheSdkJarRunsOnTheProxyFromTheReadme() throws Exception {
        Path plugins = dir.resolve("plugins");
        // TreeMap so the SDK jar's entries are written in sorted path order.
        Map<String, Object> sdk = new TreeMap<>();
        Path classes = Path.of("target/classes");
        try (Stream<Path> walk = Files.walk(classes)) {
            // Separators become forward slashes so the entry names work as zip paths on any
            // platform.
            walk.filter(Files::isRegularFile).forEach(f -> sdk.put(classes.relativize(f).toString().replace('\\', '/'), f));
        }
        jar(plugins.resolve("RenlazaSDK.jar"), sdk);
        jar(plugins.resolve("Broken.jar"), Map.of("velocity-plugin.json", "{\"id\":\"broken\",\"main\":\"" + Orphan.class.getName() + "\"}",
                Orphan.class.getName().replace('.', '/') + ".class", classFile(Orphan.class)));
        // The jar holds only the consumer class; its base class and licence helpers must come from
        // RenlazaSDK.jar beside it.
        jar(plugins.resolve("JarConsumer.jar"), Map.of("velocity-plugin.json", "{\"id\":\"jarconsumer\",\"main\":\"" + JarConsumer.class.getName() + "\"}",
                JarConsumer.class.getName().replace('.', '/') + ".class", classFile(JarConsumer.class)));
        Files.createDirectories(plugins.resolve("jarconsumer"));
        Files.writeString(plugins.resolve("jarconsumer/bbb_license.key"), "JAR-KEY");

        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child JVM gets the licence address as a -D option because the property set in setUp
        // only affects this JVM.
        Process proxy = new ProcessBuilder(java, "-D" + HttpLicenseManager.ADDRESS_PROPERTY + "=" + licence.url(),
                "-jar", "../stubs/target/stubs-host.jar", "velocity", dir.toString()).redirectErrorStream(true).start();
        List<String> out = new CopyOnWriteArrayList<>();
        // Reads the merged stdout and stderr on its own thread so the child doesn't block on a
        // full pipe and the test can poll the lines.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(proxy.getInputStream())).lines().forEach(out::add));
        reader.start();
        long end = System.currentTimeMillis() + 20_000;
        while (out.stream().noneMatch(l -> l.contains("licence ")) && proxy.isAlive() && System.currentTimeMillis() < end) Thread.sleep(20);
        // Writing "stop" to stdin shuts the proxy down, which must happen within 20 s.
        proxy.getOutputStream().write("stop\n".getBytes());
        proxy.getOutputStream().flush();
        assertTrue(proxy.waitFor(20, TimeUnit.SECONDS));
        reader.join(5_000);

        assertTrue(out.stream().anyMatch(l -> l.contains("Could not load Broken.jar")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.contains("licence REFUSED")), out::toString);
        assertTrue(licence.requests().getFirst().body().contains("\"key\":\"JAR-KEY\""));
    }

    @Test
    void cardOnlyForAValidResult() throws Exception {
        // With start false, onProxyInitialize never contacts the licence server, so only the
        // direct success calls reach the console.
        start = false;
        host = VelocityHost.start(dir);
        Consumer plugin = (Consumer) host.load(Consumer.class);
        plugin.success(LicenseResult.invalid(LicenseStatus.REFUSED, "activate:refused"));
        // A refused result prints nothing to the console.
        assertTrue(host.getConsoleCommandSource().messages().isEmpty());

        plugin.success(LicenseResult.active("test"));
        String card = String.join("\n", host.getConsoleCommandSource().messages().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList());
        // The card names the plug-in, its version and the activation.
        assertTrue(card.contains("VelLic") && card.contains("2.0.1") && card.contains("License activated"), card);
    }
}
