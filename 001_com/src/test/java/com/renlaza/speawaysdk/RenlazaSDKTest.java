/*
 * Tests the SDK plug-in's life cycle on a PaperServer started in a temporary folder, plus how
 * commands are shown to a joining player. While the plug-in is only loaded, the static accessors
 * fail. Enabling writes skins.yml and the resource pack zip, registers the plug-in channels and
 * listeners and logs the load line. Disabling makes the accessors fail again and unregisters the
 * channels, and a second enable builds new objects. Each test starts its own server, and the
 * AfterEach hook stops whichever one was started.
 */
package com.renlaza.speawaysdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlaza.speawaysdk.bridge.BackendBridge;
import com.renlaza.speawaysdk.canvas.CanvasClicks;
import com.renlaza.speawaysdk.command.impl.NamespacedCommandSendFilter;
import com.renlaza.speawaysdk.skin.SessionProfileCaptureListener;
import com.renlaza.speawaysdk.skin.SkinsRestorerProbeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperServer;

class RenlazaSDKTest {
    @TempDir
    Path dir;
    private PaperServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void startBuildsTheSkinPlatformChannelsAndListenersAndStopClosesTheAccessors() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger sdkLog = Logger.getLogger("RenlazaSDK"); // held: JUL keeps loggers only weakly
        sdkLog.addHandler(capture);
        server = PaperServer.start(dir);
        JavaPlugin sdk = server.loadPlugin("plugin.yml");
        List<Supplier<Object>> accessors = List.of(RenlazaSDK::playerHeads, RenlazaSDK::mojangSkins,
                RenlazaSDK::skinCache, RenlazaSDK::playerProfiles);
        // Before enablePlugins every accessor must throw IllegalStateException, which shows that
        // the objects behind them are built on enable and not on load.
        accessors.forEach(a -> assertThrows(IllegalStateException.class, a::get));

        server.enablePlugins();
        sdkLog.removeHandler(capture);
        Path data = sdk.getDataFolder().toPath();
        String skins = Files.readString(data.resolve("skins.yml"));
        // The defaults in skins.yml are checked by plain substring search, so each key must be
        // written verbatim with exactly this value, for example "max-wait-seconds: 5" and not
        // "max-wait-seconds: 5.0".
        for (String line : List.of("enabled: true", "join-warmup: true", "max-wait-seconds: 5",
                "session-base-url: https://sessionserver.mojang.com", "textures-base-url: https://textures.minecraft.net")) {
            assertTrue(skins.contains(line), skins);
        }
        assertTrue(Files.isRegularFile(data.resolve("packs/RenlazaSDK.zip")));
        Messenger messenger = server.getMessenger();
        assertTrue(messenger.isOutgoingChannelRegistered(sdk, "BungeeCord"));
        assertTrue(messenger.isOutgoingChannelRegistered(sdk, "renlaza:bridge"));
        assertTrue(messenger.isIncomingChannelRegistered(sdk, "renlaza:bridge"));
        Set<Class<?>> listeners = HandlerList.getRegisteredListeners(sdk).stream()
                .map(l -> l.getListener().getClass()).collect(Collectors.toSet());
        assertTrue(listeners.containsAll(List.of(NamespacedCommandSendFilter.class, CanvasClicks.class,
                SkinsRestorerProbeListener.class, SessionProfileCaptureListener.class, BackendBridge.class)), listeners::toString);
        // The expected message is built from the version in the plug-in's metadata, so it fixes
        // the exact format "RenlazaSDK v<version> loaded." of the captured log record.
        assertTrue(log.contains("RenlazaSDK v" + sdk.getPluginMeta().getVersion() + " loaded."), log::toString);
        // The objects from the first enable are kept so that, after disable and enable, the test
        // can show that a fresh instance is built rather than the old one reused.
        List<Object> first = accessors.stream().map(Supplier::get).toList();

        server.disable(sdk);
        // The third argument is the failure message JUnit shows if nothing is thrown; the text of
        // the thrown exception itself is not checked.
        accessors.forEach(a -> assertThrows(IllegalStateException.class, a::get, "RenlazaSDK is not enabled"));
        assertFalse(messenger.isOutgoingChannelRegistered(sdk, "BungeeCord"));
        assertFalse(messenger.isIncomingChannelRegistered(sdk, "renlaza:bridge"));

        server.enable(sdk);
        // Only the first accessor, playerHeads, is compared by identity against the object from
        // the first enable.
        assertNotSame(first.get(0), RenlazaSDK.playerHeads());
    }

    @Test
    void namespacedCommandsAreLeftOutOfThePlayersCommandList() {
        server = PaperServer.start(dir);
        server.loadPlugin("plugin.yml");
        server.enablePlugins();
        // The registration runs on the server thread through server.run. Bukkit's CommandMap
        // registers both the plain label "island" and the prefixed form "speawaysdk:island".
        server.run(() -> server.getCommandMap().register("speawaysdk", new Command("island") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return true;
            }
        }));

        List<String> sent = server.join("Cmd").sentCommands();
        assertTrue(sent.contains("island"), sent::toString);
        // The player must get the plain label but no entry containing a colon, which rules out the
        // speawaysdk:island form and any other namespaced command in the list.
        assertTrue(sent.stream().noneMatch(c -> c.contains(":")), sent::toString);
    }
}
