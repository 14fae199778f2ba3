// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.dialog;

import net.kyori.adventure.nbt.api.BinaryTagHolder;

/** The input values a dialog sent back; each getter is null when the key is absent or of another type. */
public interface DialogResponseView {
    BinaryTagHolder payload();
    String getText(String key);
    Boolean getBoolean(String key);
    Float getFloat(String key);
}
