/*
 * Checks the setup manager that the consumer plug-in creates. It holds one session per player,
 * replaced by begin and removed by cancel. Expired sessions are found either on lookup or by a
 * sweep that runs on server ticks. Each onTimeout call is logged into timedOut as the player name
 * and the session name.
 */
package com.renlaza.speawaysdk.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.kit.KitConsumer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/** Timed setup sessions through SetupSessions.createDefaultManager(plugin) of an enabled consumer plug-in. */
class SetupSessionsTest {
    final List<String> timedOut = new CopyOnWriteArrayList<>();

    /**
     * timeout and onTimeout ignore salt; name only serves to tell sessions apart in the log.
     */
    record Session(String name, Duration timeout, List<String> log) implements SetupSession {
        @Override public Duration timeout(int salt) { return timeout; }
        @Override public void onTimeout(Player player, int salt) { log.add(player.getName() + " " + name); }
    }

    @TempDir Path dir;
    PaperServer server;
    SetupSessionManager<SetupSession> mgr;
    PaperPlayer steve;

    @BeforeEach
    void start() {
        mgr = KitConsumer.start(dir).setup;
        server = PaperServer.current();
        steve = server.join("Steve");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    Session session(String name, Duration timeout) {
        return new Session(name, timeout, timedOut);
    }

    static void pause() throws InterruptedException {
        // Sleeps 5 ms so that a zero timeout has surely passed before the next lookup or tick.
        Thread.sleep(5);
    }

    @Test
    void beginGetCancelAndExpireOnLookup() throws InterruptedException {
        Session a = session("a", Duration.ofHours(1));
        Session b = session("b", null);
        mgr.begin(steve, a);
        assertEquals(Optional.of(a), mgr.getSession(steve.getUniqueId()));
        mgr.begin(steve, b); // replaces a; null timeout = 5 minutes
        assertEquals(Optional.of(b), mgr.getSession(steve.getUniqueId()));
        mgr.cancel(steve.getUniqueId());
        assertTrue(mgr.getSession(steve.getUniqueId()).isEmpty());

        mgr.begin(steve, session("c", Duration.ZERO));
        pause();
        // The expired session is gone on both lookups in a row.
        assertTrue(mgr.getSession(steve.getUniqueId()).isEmpty());
        assertTrue(mgr.getSession(steve.getUniqueId()).isEmpty());
        // After the lookups and 40 ticks the log holds exactly one entry for c, so the expiry
        // calls onTimeout once.
        server.tick(40);
        assertEquals(List.of("Steve c"), timedOut);
    }

    @Test
    void sweepTimesOutOnlineSessionsOnce() throws InterruptedException {
        PaperPlayer alex = server.join("Alex");
        mgr.begin(steve, session("s", Duration.ZERO));
        mgr.begin(alex, session("a", Duration.ZERO));
        mgr.begin(server.join("Bob"), session("b", Duration.ofHours(1)));
        server.quit(alex); // offline: dropped without a callback
        pause();
        // 20 ticks are enough for one sweep: Steve's expired session is timed out and logged,
        // Alex's is gone with no entry, and Bob's one-hour session stays.
        server.tick(20);
        assertEquals(List.of("Steve s"), timedOut);
        assertTrue(mgr.getSession(steve.getUniqueId()).isEmpty());
        assertTrue(mgr.getSession(alex.getUniqueId()).isEmpty());
        assertTrue(mgr.getSession(server.player("Bob").getUniqueId()).isPresent());
        // Another 40 ticks add nothing, so a timed-out session is never reported twice.
        server.tick(40);
        assertEquals(List.of("Steve s"), timedOut);
    }
}
