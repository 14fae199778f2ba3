// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** A slider from start to end. */
public interface NumberRangeDialogInput extends DialogInput {
    int width();
    Component label();
    String labelFormat();
    float start();
    float end();
    Float initial();
    Float step();

    /** Defaults: width 200, label format "options.generic_value", initial and step unset. */
    interface Builder {
        Builder width(int width);
        Builder labelFormat(String labelFormat);
        Builder initial(Float initial);
        Builder step(Float step);
        NumberRangeDialogInput build();
    }
}
