/*
 * Checks the static pending flags of WelcomeScreenGate and PlayerAuthGate, then checks that
 * WelcomeScreenClosedEvent and PlayerAuthenticatedEvent reach a listener registered by a
 * separately loaded plug-in on a PaperServer. Both events are fired for one joined player, and the
 * listener's record must show them in firing order.
 */
package com.renlaza.speawaysdk.welcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlaza.speawaysdk.auth.PlayerAuthGate;
import com.renlaza.speawaysdk.auth.PlayerAuthenticatedEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

class WelcomeAuthTest {
    public static final class Consumer extends JavaPlugin implements Listener {
        /**
         * Records events in arrival order, so the final assertion checks both delivery and order.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Registers itself as its own owner once enabled, so its handlers only start receiving
         * events after enable.
         */
        @Override public void onEnable() { Bukkit.getPluginManager().registerEvents(this, this); }
        @EventHandler public void closed(WelcomeScreenClosedEvent e) { seen.add("closed " + e.getPlayer().getName()); }
        @EventHandler public void authed(PlayerAuthenticatedEvent e) { seen.add("authed " + e.getPlayer().getName()); }
    }

    @TempDir
    Path dir;

    @Test
    void flagsFollowTheirSettersAndEventsReachListeners() {
        UUID id = UUID.randomUUID();
        WelcomeScreenGate.markPending(id);
        assertTrue(WelcomeScreenGate.isPending(id));
        WelcomeScreenGate.clear(id);
        assertFalse(WelcomeScreenGate.isPending(id));
        // With no check set yet, the id does not count as pending for auth.
        assertFalse(PlayerAuthGate.isPending(id));
        // The check is a predicate: this id counts as pending and any other UUID does not.
        PlayerAuthGate.setPendingCheck(id::equals);
        assertTrue(PlayerAuthGate.isPending(id));
        assertFalse(PlayerAuthGate.isPending(UUID.randomUUID()));

        PaperServer server = PaperServer.start(dir);
        try {
            // Built from a PluginDescriptionFile in code that names Consumer as the main class,
            // loaded with this test's class loader.
            Consumer plugin = (Consumer) server.loadPlugin(
                    new PluginDescriptionFile("Gate", "1", Consumer.class.getName()), Consumer.class.getClassLoader());
            server.enable(plugin);
            PaperPlayer alex = server.join("Alex");
            // Both events are fired inside server.run, and the assertion right after expects both
            // already delivered.
            server.run(() -> {
                Bukkit.getPluginManager().callEvent(new WelcomeScreenClosedEvent(alex));
                Bukkit.getPluginManager().callEvent(new PlayerAuthenticatedEvent(alex));
            });
            assertEquals(List.of("closed Alex", "authed Alex"), plugin.seen);
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running.
            server.stop();
        }
    }
}
