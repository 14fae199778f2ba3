// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.CommandException;
import org.bukkit.plugin.Plugin;

/**
 * Runs the Paper stand-in from the command line: java -jar stubs-host.jar paper [dir] [plugin.jar...].
 * Loads dir/plugins/*.jar and any jars named, enables them, ticks in real time, and reads console lines:
 * stop | join NAME | quit NAME | as NAME COMMAND | any other line: a console command.
 */
public final class PaperHost {
    private PaperHost() {
    }

    public static void main(String[] args) throws Exception {
        installLogFormat();
        Path dir = Path.of(args.length > 0 ? args[0] : "run/paper");
        PaperServer server = PaperServer.start(dir, true);
        server.loadPlugins();
        for (int i = 1; i < args.length; i++) {
            try {
                server.loadPlugin(Path.of(args[i]));
            } catch (RuntimeException e) {
                PaperServer.LOG.log(Level.SEVERE, "Could not load " + args[i], e);
            }
        }
        server.enablePlugins();
        PaperServer.LOG.info("Done! Plugins: " + names(server) + ". Type stop, join NAME, quit NAME, as NAME COMMAND, or a console command.");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "stand-in shutdown"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                if (!handle(server, line)) {
                    break;
                }
            } catch (RuntimeException e) {
                PaperServer.LOG.log(Level.SEVERE, "Console line failed: " + line, e);
            }
        }
        if (line == null) {
            Thread.currentThread().join();
        }
        server.stop();
        System.exit(0);
    }

    private static String names(PaperServer server) {
        StringBuilder sb = new StringBuilder();
        for (Plugin p : server.getPluginManager().getPlugins()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(p.getName()).append(p.isEnabled() ? "" : " (disabled)");
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /** One console line; false for stop. */
    static boolean handle(PaperServer server, String line) {
        String[] parts = line.split(" ", 3);
        switch (parts[0]) {
            // The host handles stop, join, quit and as itself, before any command is dispatched,
            // so a plug-in command with one of these names cannot be run from this console. In
            // Paper, stop is an ordinary console command.
            case "stop" -> {
                return false;
            }
            case "join" -> {
                if (parts.length < 2) PaperServer.LOG.warning("usage: join NAME");
                else server.join(parts[1]);
            }
            case "quit" -> {
                PaperPlayer p = parts.length < 2 ? null : server.player(parts[1]);
                if (p == null) PaperServer.LOG.warning("No such player");
                else server.quit(p);
            }
            case "as" -> {
                PaperPlayer p = parts.length < 3 ? null : server.player(parts[1]);
                if (p == null) PaperServer.LOG.warning("usage: as NAME COMMAND (player online)");
                else {
                    p.chatCommand(parts[2]);
                    for (String m : p.shown().plainMessages()) PaperServer.LOG.info("[to " + p.getName() + "] " + m);
                    p.shown().clear();
                }
            }
            default -> server.run(() -> {
                try {
                    server.dispatchCommand(server.getConsoleSender(), line);
                } catch (CommandException e) {
                    PaperServer.LOG.log(Level.SEVERE, e.getMessage(), e.getCause());
                }
            });
        }
        return true;
    }

    /** "[HH:mm:ss LEVEL]: [Logger] message" on standard output. */
    static void installLogFormat() {
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        root.setLevel(Level.INFO);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String name = r.getLoggerName();
                String prefix = name == null || name.isEmpty() || name.equals("Minecraft") ? "" : "[" + name + "] ";
                String message = r.getMessage();
                if (r.getParameters() != null && r.getParameters().length > 0) {
                    try {
                        message = java.text.MessageFormat.format(message, r.getParameters());
                    } catch (IllegalArgumentException ignored) {
                        // keep the raw text
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append('[').append(LocalTime.now().format(time)).append(' ').append(r.getLevel().getName()).append("]: ")
                        .append(prefix).append(message);
                System.out.println(sb);
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
                System.out.flush();
            }

            @Override public void flush() { System.out.flush(); }
            @Override public void close() { }
        });
    }
}
