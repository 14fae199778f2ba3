// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

/** A grid of buttons, and an optional exit button (also run on Escape). */
public interface MultiActionType extends DialogType {
    List<ActionButton> actions();
    ActionButton exitAction();
    int columns();

    /** Defaults: no exit, 2 columns. */
    interface Builder {
        Builder exitAction(ActionButton exitAction);
        Builder columns(int columns);
        MultiActionType build();
    }
}
