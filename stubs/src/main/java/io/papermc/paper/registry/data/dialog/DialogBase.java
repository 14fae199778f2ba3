// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

/** A dialog's common part: titles, body, inputs, and what happens after a click. */
public interface DialogBase {
    Component title();
    Component externalTitle();
    boolean canCloseWithEscape();
    boolean pause();
    DialogAfterAction afterAction();
    List<DialogBody> body();
    List<DialogInput> inputs();

    static DialogBase create(Component title, Component externalTitle, boolean canCloseWithEscape, boolean pause,
                             DialogAfterAction afterAction, List<? extends DialogBody> body, List<? extends DialogInput> inputs) {
        return new standin.paper.dialog.DialogData.Base(title, externalTitle, canCloseWithEscape, pause, afterAction,
                List.copyOf(body), List.copyOf(inputs));
    }

    static Builder builder(Component title) {
        return new standin.paper.dialog.DialogData.BaseBuilder(title);
    }

    /** What the client does after a button click. */
    enum DialogAfterAction { CLOSE, NONE, WAIT_FOR_RESPONSE }

    /** Builds a DialogBase; defaults: no external title, escape closes, pauses, CLOSE, no body or inputs. */
    interface Builder {
        Builder externalTitle(Component externalTitle);
        Builder canCloseWithEscape(boolean canCloseWithEscape);
        Builder pause(boolean pause);
        Builder afterAction(DialogAfterAction afterAction);
        Builder body(List<? extends DialogBody> body);
        Builder inputs(List<? extends DialogInput> inputs);
        DialogBase build();
    }
}
