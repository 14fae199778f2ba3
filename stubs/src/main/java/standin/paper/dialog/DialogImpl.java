// Paper stand-in server (not a real API): dialogs behind the io.papermc.paper dialog stand-in types.
package standin.paper.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;

/** An unregistered dialog made by Dialog.create. */
public record DialogImpl(DialogBase base, DialogType type) implements Dialog {

    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        EntryBuilder[] last = new EntryBuilder[1];
        RegistryBuilderFactory<Dialog, EntryBuilder> factory = () -> last[0] = new EntryBuilder();
        value.accept(factory);
        if (last[0] == null) {
            throw new IllegalStateException("The dialog builder was never used (call factory.empty())");
        }
        if (last[0].base == null || last[0].type == null) {
            throw new IllegalStateException("A dialog needs both a base and a type");
        }
        return new DialogImpl(last[0].base, last[0].type);
    }

    /** The builder factory.empty() hands out. */
    public static final class EntryBuilder implements DialogRegistryEntry.Builder {
        private DialogBase base;
        private DialogType type;

        @Override public DialogBase base() { return base; }
        @Override public DialogType type() { return type; }
        @Override public DialogRegistryEntry.Builder base(DialogBase dialogBase) { this.base = java.util.Objects.requireNonNull(dialogBase); return this; }
        @Override public DialogRegistryEntry.Builder type(DialogType dialogType) { this.type = java.util.Objects.requireNonNull(dialogType); return this; }
    }
}
