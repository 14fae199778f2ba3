// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** Text in a dialog's body. */
public interface PlainMessageDialogBody extends DialogBody {
    Component contents();
    int width();
}
