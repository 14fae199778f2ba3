/*
 * Tests CommandGuard checks. A check returns an empty Optional to let a sender through, or the
 * tagged refusal text to show. The built-in guards refuse the console as not a player, and refuse
 * a player who lacks the permission until it is granted.
 */
package com.renlaza.speawaysdk.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

class CommandGuardTest {
    @TempDir
    Path dir;

    @Test
    void guardsPassOrGiveTheirReason() {
        PaperServer server = PaperServer.start(dir);
        try {
            PaperPlayer alex = server.join("Alex");
            CommandGuard player = CommandGuard.playerOnly();
            CommandGuard perm = CommandGuard.requirePermission("demo.use");
            // A guard needs only one method, so a lambda over the sender makes a custom check.
            CommandGuard named = sender -> sender.getName().equals("Alex") ? Optional.empty() : Optional.of("<bad>no");
            assertEquals(Optional.empty(), player.check(alex));
            assertEquals(Optional.of("<bad>✘ <text>This command is player-only."), player.check(server.getConsoleSender()));
            assertEquals(Optional.of("<bad>✘ <text>You don't have permission."), perm.check(alex));
            alex.setPermission("demo.use", true);
            assertEquals(Optional.empty(), perm.check(alex));
            assertEquals(Optional.empty(), named.check(alex));
            assertEquals(Optional.of("<bad>no"), named.check(server.getConsoleSender()));
        } finally {
            server.stop();
        }
    }
}
