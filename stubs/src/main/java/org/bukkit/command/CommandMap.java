// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

/** The server's commands by label. */
public interface CommandMap {
    /** Registers under "prefix:name" and, where free, the bare name and aliases; false when the bare name was taken. */
    boolean register(String fallbackPrefix, Command command);
    boolean register(String label, String fallbackPrefix, Command command);
    void registerAll(String fallbackPrefix, List<Command> commands);
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
    Command getCommand(String name);
    void clearCommands();
    /** The live, mutable label map (Paper). */
    Map<String, Command> getKnownCommands();
    List<String> tabComplete(CommandSender sender, String commandLine);
}
