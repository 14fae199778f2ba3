// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** A checkbox; onTrue/onFalse are the texts a command template gets. */
public interface BooleanDialogInput extends DialogInput {
    Component label();
    boolean initial();
    String onTrue();
    String onFalse();

    /** Defaults: false, "true", "false". */
    interface Builder {
        Builder initial(boolean initial);
        Builder onTrue(String onTrue);
        Builder onFalse(String onFalse);
        BooleanDialogInput build();
    }
}
