// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;

/** A piece of a dialog's body. */
public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents) {
        return plainMessage(contents, 200);
    }

    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new standin.paper.dialog.DialogData.PlainMessage(contents, width);
    }

    static ItemDialogBody.Builder item(ItemStack item) {
        return new standin.paper.dialog.DialogData.ItemBodyBuilder(item);
    }
}
