// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

/** A choice among options; the response carries the chosen id as text. */
public interface SingleOptionDialogInput extends DialogInput {
    int width();
    List<OptionEntry> entries();
    Component label();
    boolean labelVisible();

    /** One option. */
    interface OptionEntry {
        String id();
        Component display();
        boolean initial();

        static OptionEntry create(String id, Component display, boolean initial) {
            return new standin.paper.dialog.DialogData.Option(id, display, initial);
        }
    }

    /** Defaults: width 200, label visible. */
    interface Builder {
        Builder width(int width);
        Builder labelVisible(boolean labelVisible);
        SingleOptionDialogInput build();
    }
}
