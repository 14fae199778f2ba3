// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

/** What a dialog button does. */
public interface DialogAction {
    /** A command with $(key) placeholders filled from the inputs, run as the player. */
    static CommandTemplateAction commandTemplate(String template) {
        return new standin.paper.dialog.DialogData.CommandTemplate(template);
    }

    /** A plain click event (run_command, open_url, show_dialog...). */
    static StaticAction staticAction(ClickEvent value) {
        return new standin.paper.dialog.DialogData.Static(value);
    }

    /** Sends a custom click with this id and extra payload; the server fires PlayerCustomClickEvent. */
    static CustomClickAction customClick(Key id, BinaryTagHolder additions) {
        return new standin.paper.dialog.DialogData.CustomClick(id, additions);
    }

    /** A server-side callback, run at most options.uses() times within options.lifetime(). */
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return standin.paper.dialog.Callbacks.register(callback, options);
    }

    /** See commandTemplate. */
    interface CommandTemplateAction extends DialogAction {
        String template();
    }

    /** See staticAction. */
    interface StaticAction extends DialogAction {
        ClickEvent value();
    }

    /** See customClick. */
    interface CustomClickAction extends DialogAction {
        Key id();
        BinaryTagHolder additions();
    }
}
