// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by lower-case label; each is also known as "prefix:label". */
public final class PaperCommandMap implements CommandMap {
    private final Map<String, Command> knownCommands = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public boolean register(String givenLabel, String givenPrefix, Command command) {
        String label = givenLabel.toLowerCase(Locale.ROOT).trim();
        String fallbackPrefix = givenPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        List<String> aliases = new ArrayList<>(command.getAliases());
        // Failed aliases are dropped only from a copy, so the command still lists them in
        // getAliases, unlike Paper, which removes them from the command's own alias list.
        aliases.removeIf(alias -> !register(alias.toLowerCase(Locale.ROOT), command, true, fallbackPrefix));
        if (!registered) {
            command.setLabel(fallbackPrefix + ":" + label);
        }
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        Command existing = knownCommands.get(label);
        if (isAlias && existing != null) {
            return false;
        }
        if (existing != null && existing.getLabel().equals(label)) {
            return false;
        }
        if (!isAlias) {
            command.setLabel(label);
        }
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command c : commands) register(fallbackPrefix, c);
    }

    /** Runs the command line ("/" optional); false when no such command. Exceptions come back as CommandException. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, t);
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void clearCommands() {
        synchronized (knownCommands) {
            // The map stays empty after this, unlike Paper, which registers its default commands
            // again after clearing.
            for (Command c : knownCommands.values()) c.unregister(this);
            knownCommands.clear();
        }
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space == -1) {
            List<String> out = new ArrayList<>();
            synchronized (knownCommands) {
                for (Map.Entry<String, Command> e : knownCommands.entrySet()) {
                    if (e.getKey().startsWith(line.toLowerCase(Locale.ROOT)) && e.getValue().testPermissionSilent(sender)) {
                        // Every label gets "/" and the list keeps map order, unlike Paper, which
                        // adds "/" only for players and sorts the labels case-insensitively.
                        out.add("/" + e.getKey());
                    }
                }
            }
            return out;
        }
        Command target = getCommand(line.substring(0, space));
        if (target == null || !target.testPermissionSilent(sender)) return null;
        String[] args = line.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, line.substring(0, space), args);
    }

    /** The labels a sender may use, for the command list a player is sent. */
    List<String> visibleLabels(CommandSender sender) {
        List<String> out = new ArrayList<>();
        synchronized (knownCommands) {
            for (Map.Entry<String, Command> e : knownCommands.entrySet()) {
                if (e.getValue().testPermissionSilent(sender)) out.add(e.getKey());
            }
        }
        return out;
    }

}
