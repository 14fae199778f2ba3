// Paper stand-in server (not a real API): dialogs behind the io.papermc.paper dialog stand-in types.
package standin.paper.dialog;

import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.event.ClickCallback;

/**
 * Server-side dialog callbacks: each is a custom click on paper:click_callback carrying its id, run at
 * most `uses` times (-1: no limit) within its lifetime.
 */
public final class Callbacks {
    public static final Key KEY = Key.key("paper", "click_callback");
    private static final Pattern ID = Pattern.compile("id\\s*:\\s*\"([0-9a-f-]{36})\"");
    private static final Map<UUID, Entry> CALLBACKS = new ConcurrentHashMap<>();

    private Callbacks() {
    }

    private static final class Entry {
        final DialogActionCallback callback;
        int usesLeft;
        final Instant expires;

        Entry(DialogActionCallback callback, int uses, Duration lifetime) {
            this.callback = callback;
            this.usesLeft = uses;
            this.expires = Instant.now().plus(lifetime);
        }
    }

    public static DialogAction.CustomClickAction register(DialogActionCallback callback, ClickCallback.Options options) {
        if (callback == null || options == null) throw new IllegalArgumentException("callback and options cannot be null");
        UUID id = UUID.randomUUID();
        CALLBACKS.put(id, new Entry(callback, options.uses(), options.lifetime()));
        return new DialogData.CustomClick(KEY, BinaryTagHolder.binaryTagHolder("{id:\"" + id + "\"}"));
    }

    /** Runs the callback the payload names; false when unknown, used up or expired. */
    static boolean run(BinaryTagHolder additions, DialogResponseView view, Audience audience) {
        if (additions == null) return false;
        Matcher m = ID.matcher(additions.string());
        if (!m.find()) return false;
        UUID id = UUID.fromString(m.group(1));
        Entry entry = CALLBACKS.get(id);
        if (entry == null) return false;
        synchronized (entry) {
            if (Instant.now().isAfter(entry.expires) || entry.usesLeft == 0) {
                CALLBACKS.remove(id);
                return false;
            }
            if (entry.usesLeft > 0) entry.usesLeft--;
        }
        entry.callback.accept(view, audience);
        return true;
    }
}
