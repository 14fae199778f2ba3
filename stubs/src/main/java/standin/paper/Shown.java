// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

/** What an audience (player, console, feedback sender, configuration connection) has been shown, in order. */
public final class Shown {
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private final List<DialogLike> dialogs = new ArrayList<>();
    private DialogLike openDialog;

    synchronized void message(Component c) { messages.add(c); }
    synchronized void actionBar(Component c) { actionBars.add(c); }
    synchronized void title(Title t) { titles.add(t); }
    synchronized void sound(Sound s) { sounds.add(s); }

    public synchronized void dialog(DialogLike d) {
        dialogs.add(d);
        openDialog = d;
    }

    public synchronized void closeDialog() {
        openDialog = null;
    }

    public synchronized List<Component> messages() { return List.copyOf(messages); }
    public synchronized List<Component> actionBars() { return List.copyOf(actionBars); }
    public synchronized List<Title> titles() { return List.copyOf(titles); }
    public synchronized List<Sound> sounds() { return List.copyOf(sounds); }
    public synchronized List<DialogLike> dialogs() { return List.copyOf(dialogs); }
    /** The dialog on screen, or null. */
    public synchronized DialogLike openDialog() { return openDialog; }

    /** The chat messages as plain text. */
    public synchronized List<String> plainMessages() {
        List<String> out = new ArrayList<>();
        for (Component c : messages) out.add(plain(c));
        return out;
    }

    public synchronized void clear() {
        messages.clear();
        actionBars.clear();
        titles.clear();
        sounds.clear();
        dialogs.clear();
    }

    public static String plain(Component c) {
        return c == null ? null : PlainTextComponentSerializer.plainText().serialize(c);
    }
}
