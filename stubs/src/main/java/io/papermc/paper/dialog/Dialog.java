// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

/** A dialog: its base (title, body, inputs) and its type (buttons). */
public interface Dialog extends DialogLike {
    DialogBase base();
    DialogType type();

    /** Builds an unregistered dialog: the consumer fills the entry builder that factory.empty() gives. */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        return standin.paper.dialog.DialogImpl.create(value);
    }
}
