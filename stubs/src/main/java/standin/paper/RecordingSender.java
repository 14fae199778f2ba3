// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

/** A command sender that records what it is shown (console, feedback senders). */
abstract class RecordingSender implements CommandSender {
    protected final PaperServer server;
    protected final Shown shown = new Shown();

    RecordingSender(PaperServer server) {
        this.server = server;
    }

    /** What this sender has been shown. */
    public Shown shown() {
        return shown;
    }

    protected void onMessage(Component message) {
    }

    @Override
    public void sendMessage(Component message) {
        shown.message(message);
        onMessage(message);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, net.kyori.adventure.audience.MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    @Override
    public void sendActionBar(Component message) {
        shown.actionBar(message);
    }

    @Override
    public void showTitle(Title title) {
        shown.title(title);
    }

    @Override
    public void playSound(Sound sound) {
        shown.sound(sound);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isPermissionSet(String name) {
        // Always false here, whatever the name, unlike Bukkit's senders, which report whether the
        // permission is set through attachments.
        return false;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        // Only the permission's name is checked; Bukkit also falls back to the permission's
        // default when it is not set.
        return hasPermission(perm.getName());
    }
}
