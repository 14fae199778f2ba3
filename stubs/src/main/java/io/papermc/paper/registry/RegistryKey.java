// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry;

import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

/** Names a registry. */
public interface RegistryKey<T> extends Keyed {
    RegistryKey<Dialog> DIALOG = () -> Key.key("minecraft", "dialog");
}
