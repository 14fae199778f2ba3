// Paper stand-in server (not a real API): dialogs behind the io.papermc.paper dialog stand-in types.
package standin.paper.dialog;

import io.papermc.paper.connection.PlayerCommonConnection;
import net.kyori.adventure.audience.Audience;
import org.bukkit.entity.Player;
import standin.paper.PaperServer;
import standin.paper.Shown;

/** Whoever has a dialog on screen: a game-phase player or a configuration-phase connection. */
public interface DialogViewer {
    PaperServer server();
    Audience audience();
    Shown shown();
    PlayerCommonConnection connection();
    /** The player, or null during configuration. */
    Player player();
    /** Records what the client did by itself (open_url, suggest_command, copy_to_clipboard...). */
    void clientAction(String action);
}
