// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import standin.paper.dialog.DialogClicks;
import standin.paper.dialog.DialogViewer;

/**
 * A client in the configuration phase: a profile and an audience that records dialogs and messages.
 * Its clicks run on the calling thread (PlayerCustomClickEvent is async off the main thread).
 */
public final class PaperConfigurationConnection implements PlayerConfigurationConnection, DialogViewer {
    private final PaperServer server;
    private final PaperProfile profile;
    private final Shown shown = new Shown();
    private final List<String> clientActions = new ArrayList<>();
    private volatile Component disconnected;
    private final Audience audience = new Audience() {
        @Override public void sendMessage(Component message) { shown.message(message); }
        @Override public void showDialog(DialogLike dialog) { shown.dialog(dialog); }
        @Override public void closeDialog() { shown.closeDialog(); }
    };

    PaperConfigurationConnection(PaperServer server, PaperProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    @Override public PlayerProfile getProfile() { return profile; }
    @Override public Audience getAudience() { return audience; }
    /**
     * Only records the reason, which disconnectedWith then returns, and the connection stays
     * usable; Paper's disconnect closes the client's connection.
     */
    @Override public void disconnect(Component component) { disconnected = component; }
    /** The disconnect reason, or null while connected. */
    public Component disconnectedWith() { return disconnected; }

    @Override public PaperServer server() { return server; }
    @Override public Audience audience() { return audience; }
    @Override public Shown shown() { return shown; }
    @Override public PlayerCommonConnection connection() { return this; }
    @Override public Player player() { return null; }
    @Override public synchronized void clientAction(String action) { clientActions.add(action); }
    public synchronized List<String> clientActions() { return List.copyOf(clientActions); }

    public void pressButton(int index, Map<String, ?> values) { DialogClicks.press(this, index, values); }
    public void pressButton(String label, Map<String, ?> values) { DialogClicks.press(this, label, values); }
    public void pressExit(Map<String, ?> values) { DialogClicks.pressExit(this, values); }
    public boolean pressEscape() { return DialogClicks.escape(this); }

    public PlayerCustomClickEvent customClick(Key key, Map<String, Object> values, BinaryTagHolder additions) {
        return DialogClicks.fireCustom(this, key, values, additions);
    }
}
