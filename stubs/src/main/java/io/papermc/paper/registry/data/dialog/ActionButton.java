// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

/** A dialog button: label, tooltip, width and click action (null: none). */
public interface ActionButton {
    Component label();
    Component tooltip();
    int width();
    DialogAction action();

    static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new standin.paper.dialog.DialogData.Button(label, tooltip, width, action);
    }

    static Builder builder(Component label) {
        return new standin.paper.dialog.DialogData.ButtonBuilder(label);
    }

    /** Builds a button; width defaults to 150. */
    interface Builder {
        Builder tooltip(Component tooltip);
        Builder width(int width);
        Builder action(DialogAction action);
        ActionButton build();
    }
}
