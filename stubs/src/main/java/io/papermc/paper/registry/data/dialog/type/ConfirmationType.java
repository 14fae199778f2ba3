// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

/** Yes and no. */
public interface ConfirmationType extends DialogType {
    ActionButton yesButton();
    ActionButton noButton();
}
