// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** A text box. */
public interface TextDialogInput extends DialogInput {
    int width();
    Component label();
    boolean labelVisible();
    String initial();
    int maxLength();
    MultilineOptions multiline();

    /** Line limit and height (either may be null). */
    interface MultilineOptions {
        Integer maxLines();
        Integer height();

        static MultilineOptions create(Integer maxLines, Integer height) {
            return new standin.paper.dialog.DialogData.Multiline(maxLines, height);
        }
    }

    /** Defaults: width 200, label visible, initial "", max length 32, single line. */
    interface Builder {
        Builder width(int width);
        Builder labelVisible(boolean labelVisible);
        Builder initial(String initial);
        Builder maxLength(int maxLength);
        Builder multiline(MultilineOptions multiline);
        TextDialogInput build();
    }
}
