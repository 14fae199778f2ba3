// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The console: op, every permission; what it is sent goes to the server log as plain text. */
public final class PaperConsole extends RecordingSender implements ConsoleCommandSender {
    PaperConsole(PaperServer server) {
        super(server);
    }

    @Override
    protected void onMessage(Component message) {
        PaperServer.LOG.info(Shown.plain(message));
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    @Override public boolean hasPermission(String name) { return true; }
}
