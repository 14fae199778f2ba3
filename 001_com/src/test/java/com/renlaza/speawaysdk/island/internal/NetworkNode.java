package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.IslandConsumer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.Material;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/**
 * Island server "b" of the network tests, in its own JVM: a real-time Paper stand-in in the folder args[0] with
 * RenlazaSDK and the test game mode. One command a line on stdin, one "> answer" line on stdout:
 * join|quit NAME, cmd NAME LINE, seen NAME, where NAME, events, block X Y Z, set X Y Z MATERIAL, stop.
 */
public final class NetworkNode {
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        System.setOut(System.err);
        PaperServer server = PaperServer.start(Path.of(args[0]), true);
        server.loadPlugin("plugin.yml");
        IslandConsumer consumer = (IslandConsumer) server.loadPlugin("island/consumer.yml");
        server.enablePlugins();
        out.println("> ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.split(" ", 3);
            String answer;
            try {
                PaperPlayer p = w.length > 1 ? server.player(w[1]) : null;
                answer = switch (w[0]) {
                    case "join" -> server.join(w[1]).getName();
                    case "quit" -> { server.quit(p); yield "ok"; }
                    case "cmd" -> { p.chatCommand(w[2]); yield "ok"; }
                    case "seen" -> String.join(" | ", p.shown().plainMessages());
                    case "where" -> server.call(() -> {
                        Location l = p.getLocation();
                        return "in " + l.getWorld().getName() + " at " + l.getX() + " " + l.getY() + " " + l.getZ();
                    });
                    case "events" -> consumer.events.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.joining(" "));
                    case "block", "set" -> {
                        String[] c = line.split(" ");
                        yield server.call(() -> {
                            var block = server.getWorld("sky_world").getBlockAt(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]));
                            if (c.length > 4) block.setType(Material.valueOf(c[4]));
                            return block.getType().name();
                        });
                    }
                    case "stop" -> { server.stop(); out.println("> stopped"); System.exit(0); yield ""; }
                    default -> "unknown " + w[0];
                };
            } catch (Exception | AssertionError e) {
                answer = "error " + e;
            }
            out.println("> " + answer.replace('\n', ' '));
        }
        server.stop();
        System.exit(0);
    }
}
