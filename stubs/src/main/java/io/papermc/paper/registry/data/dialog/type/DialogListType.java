// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.set.RegistrySet;

/** One button per listed dialog, each opening it; an optional exit button. */
public interface DialogListType extends DialogType {
    RegistrySet<Dialog> dialogs();
    ActionButton exitAction();
    int columns();
    int buttonWidth();

    /** Defaults: no exit, 2 columns, width 150. */
    interface Builder {
        Builder exitAction(ActionButton exitAction);
        Builder columns(int columns);
        Builder buttonWidth(int buttonWidth);
        DialogListType build();
    }
}
