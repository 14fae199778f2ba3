// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.set.RegistrySet;
import java.util.List;
import net.kyori.adventure.text.Component;

/** A dialog's kind and buttons. */
public interface DialogType {
    /** One button, "OK" with no action. */
    static NoticeType notice() {
        return notice(ActionButton.create(Component.translatable("gui.ok"), null, 150, null));
    }

    static NoticeType notice(ActionButton action) {
        return new standin.paper.dialog.DialogData.Notice(action);
    }

    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new standin.paper.dialog.DialogData.Confirmation(yesButton, noButton);
    }

    static MultiActionType.Builder multiAction(List<ActionButton> actions) {
        return new standin.paper.dialog.DialogData.MultiActionBuilder(actions);
    }

    static MultiActionType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        return multiAction(actions).exitAction(exitAction).columns(columns).build();
    }

    static DialogListType.Builder dialogList(RegistrySet<Dialog> dialogs) {
        return new standin.paper.dialog.DialogData.DialogListBuilder(dialogs);
    }

    static DialogListType dialogList(RegistrySet<Dialog> dialogs, ActionButton exitAction, int columns, int buttonWidth) {
        return dialogList(dialogs).exitAction(exitAction).columns(columns).buttonWidth(buttonWidth).build();
    }
}
