// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.body;

import org.bukkit.inventory.ItemStack;

/** An item in a dialog's body, with an optional description. */
public interface ItemDialogBody extends DialogBody {
    ItemStack item();
    PlainMessageDialogBody description();
    boolean showDecorations();
    boolean showTooltip();
    int width();
    int height();

    /** Defaults: decorations and tooltip shown, 16 x 16. */
    interface Builder {
        Builder description(PlainMessageDialogBody description);
        Builder showDecorations(boolean showDecorations);
        Builder showTooltip(boolean showTooltip);
        Builder width(int width);
        Builder height(int height);
        ItemDialogBody build();
    }
}
