// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Who runs a command: a player, the console, or a feedback sender. */
public interface CommandSender extends Audience, Permissible {
    String getName();
    Server getServer();
    void sendMessage(String message);
    void sendMessage(String... messages);

    default Component name() {
        return Component.text(getName());
    }
}
