// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A command with its name, aliases and handler. */
public abstract class Command {
    private String name;
    private String label;
    private String description;
    private String usageMessage;
    private List<String> aliases;
    private List<String> activeAliases;
    private String permission;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
        this.activeAliases = new ArrayList<>(this.aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        if (args.length == 0) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Every online player whose name starts with the last word is offered, unsorted, whereas
        // Bukkit skips players a player sender cannot see and sorts the names case-insensitively.
        List<String> names = new ArrayList<>();
        for (org.bukkit.entity.Player p : sender.getServer().getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        }
        return names;
    }

    public String getName() { return name; }
    public boolean setName(String name) {
        if (isRegistered()) return false;
        this.name = name == null ? "" : name;
        return true;
    }
    public String getLabel() { return label; }
    public boolean setLabel(String label) {
        if (isRegistered()) return false;
        this.label = label == null ? "" : label;
        return true;
    }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public List<String> getAliases() { return activeAliases; }
    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        if (!isRegistered()) this.activeAliases = new ArrayList<>(aliases);
        return this;
    }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender may run it: no permission set, or the sender has it. */
    public boolean testPermissionSilent(CommandSender target) {
        // The permission string is checked whole here, whereas Bukkit splits it on ';' and accepts
        // a sender holding any one part.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        // This stub always sends this fixed red text, whereas Paper sends the command's own
        // permission message or the server's default.
        target.sendMessage(net.kyori.adventure.text.Component.text(
                "I'm sorry, but you do not have permission to perform this command.",
                net.kyori.adventure.text.format.NamedTextColor.RED));
        return false;
    }

    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = null;
        activeAliases = new ArrayList<>(aliases);
        label = name;
        return true;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
