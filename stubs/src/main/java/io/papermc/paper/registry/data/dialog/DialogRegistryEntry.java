// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilder;
import io.papermc.paper.registry.data.dialog.type.DialogType;

/** A dialog's data: base and type. */
public interface DialogRegistryEntry {
    DialogBase base();
    DialogType type();

    /** Sets the base and type. */
    interface Builder extends DialogRegistryEntry, RegistryBuilder<Dialog> {
        Builder base(DialogBase dialogBase);
        Builder type(DialogType dialogType);
    }
}
