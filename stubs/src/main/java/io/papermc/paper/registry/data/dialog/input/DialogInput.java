// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

/** A dialog input; its key names its value in the response. */
public interface DialogInput {
    String key();

    static TextDialogInput.Builder text(String key, Component label) {
        return new standin.paper.dialog.DialogData.TextBuilder(key, label);
    }

    static BooleanDialogInput.Builder bool(String key, Component label) {
        return new standin.paper.dialog.DialogData.BoolBuilder(key, label);
    }

    static NumberRangeDialogInput.Builder numberRange(String key, Component label, float start, float end) {
        return new standin.paper.dialog.DialogData.RangeBuilder(key, label, start, end);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        return new standin.paper.dialog.DialogData.OptionsBuilder(key, label, entries);
    }
}
