// Paper stand-in server (not a real API): dialogs behind the io.papermc.paper dialog stand-in types.
package standin.paper.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.DialogListType;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import io.papermc.paper.registry.data.dialog.type.NoticeType;
import io.papermc.paper.registry.set.RegistryValueSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.event.ClickEvent;
import standin.paper.Shown;

/**
 * What the client does when a dialog button is pressed: the after-action (CLOSE and
 * WAIT_FOR_RESPONSE take the dialog off screen, NONE keeps it), then the button's action with every
 * input's value (the value given, else the input's initial one).
 */
public final class DialogClicks {
    private DialogClicks() {
    }

    /** The open dialog, or IllegalStateException. */
    public static Dialog open(DialogViewer viewer) {
        DialogLike open = viewer.shown().openDialog();
        if (!(open instanceof Dialog dialog)) {
            throw new IllegalStateException("No dialog is open");
        }
        return dialog;
    }

    /** The buttons in screen order: notice [action]; confirmation [yes, no]; multi-action its actions; list one per dialog. */
    public static List<ActionButton> buttons(Dialog dialog) {
        DialogType type = dialog.type();
        if (type instanceof NoticeType n) return List.of(n.action());
        if (type instanceof ConfirmationType c) return List.of(c.yesButton(), c.noButton());
        if (type instanceof MultiActionType m) return m.actions();
        if (type instanceof DialogListType l) {
            List<ActionButton> out = new ArrayList<>();
            if (l.dialogs() instanceof RegistryValueSet<Dialog> set) {
                for (Dialog d : set.values()) {
                    DialogBase b = d.base();
                    out.add(ActionButton.create(b.externalTitle() != null ? b.externalTitle() : b.title(), null, l.buttonWidth(),
                            DialogAction.staticAction(ClickEvent.showDialog(d))));
                }
            }
            return out;
        }
        return List.of();
    }

    /** The exit button (multi-action, list), or null. */
    public static ActionButton exitButton(Dialog dialog) {
        if (dialog.type() instanceof MultiActionType m) return m.exitAction();
        if (dialog.type() instanceof DialogListType l) return l.exitAction();
        return null;
    }

    public static void press(DialogViewer viewer, int index, Map<String, ?> values) {
        Dialog dialog = open(viewer);
        List<ActionButton> buttons = buttons(dialog);
        if (index < 0 || index >= buttons.size()) {
            throw new IllegalArgumentException("No button " + index + "; the dialog has " + buttons.size());
        }
        click(viewer, dialog, buttons.get(index), values);
    }

    /** Presses the button whose label reads (as plain text) exactly so; the exit button too. */
    public static void press(DialogViewer viewer, String label, Map<String, ?> values) {
        Dialog dialog = open(viewer);
        List<ActionButton> all = new ArrayList<>(buttons(dialog));
        if (exitButton(dialog) != null) all.add(exitButton(dialog));
        for (ActionButton b : all) {
            if (label.equals(Shown.plain(b.label()))) {
                click(viewer, dialog, b, values);
                return;
            }
        }
        List<String> labels = new ArrayList<>();
        for (ActionButton b : all) labels.add(Shown.plain(b.label()));
        throw new IllegalArgumentException("No button labelled '" + label + "'; buttons: " + labels);
    }

    public static void pressExit(DialogViewer viewer, Map<String, ?> values) {
        Dialog dialog = open(viewer);
        ActionButton exit = exitButton(dialog);
        if (exit == null) throw new IllegalStateException("The dialog has no exit button");
        click(viewer, dialog, exit, values);
    }

    /** Escape: refused unless canCloseWithEscape; closes, then runs the cancel action (notice: its button, confirmation: no, others: exit). */
    public static boolean escape(DialogViewer viewer) {
        Dialog dialog = open(viewer);
        if (!dialog.base().canCloseWithEscape()) return false;
        viewer.shown().closeDialog();
        ActionButton cancel = null;
        if (dialog.type() instanceof NoticeType n) cancel = n.action();
        else if (dialog.type() instanceof ConfirmationType c) cancel = c.noButton();
        else cancel = exitButton(dialog);
        if (cancel != null) run(viewer, cancel.action(), values(dialog, Map.of()), dialog);
        return true;
    }

    static void click(DialogViewer viewer, Dialog dialog, ActionButton button, Map<String, ?> given) {
        Map<String, Object> values = values(dialog, given);
        // WAIT_FOR_RESPONSE takes the dialog off screen just as CLOSE does. The Minecraft client
        // instead replaces the dialog with a "waiting for response" screen.
        if (dialog.base().afterAction() != DialogBase.DialogAfterAction.NONE) {
            viewer.shown().closeDialog();
        }
        run(viewer, button.action(), values, dialog);
    }

    /** Every input's value: the given one (checked against the input) or its initial value. */
    public static Map<String, Object> values(Dialog dialog, Map<String, ?> given) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<DialogInput> inputs = dialog.base().inputs();
        for (String key : given.keySet()) {
            if (inputs.stream().noneMatch(i -> i.key().equals(key))) {
                throw new IllegalArgumentException("The dialog has no input '" + key + "'");
            }
        }
        for (DialogInput input : inputs) {
            Object v = given.get(input.key());
            if (input instanceof TextDialogInput t) {
                String s = v == null ? t.initial() : String.valueOf(v);
                if (s.length() > t.maxLength()) throw new IllegalArgumentException("'" + input.key() + "' is longer than " + t.maxLength());
                out.put(input.key(), s);
            } else if (input instanceof BooleanDialogInput b) {
                out.put(input.key(), v == null ? b.initial() : v instanceof Boolean bool ? bool : Boolean.parseBoolean(String.valueOf(v)));
            } else if (input instanceof NumberRangeDialogInput r) {
                float f = v == null ? (r.initial() != null ? r.initial() : (r.start() + r.end()) / 2f)
                        : v instanceof Number n ? n.floatValue() : Float.parseFloat(String.valueOf(v));
                if (f < Math.min(r.start(), r.end()) || f > Math.max(r.start(), r.end())) {
                    throw new IllegalArgumentException("'" + input.key() + "' is outside " + r.start() + ".." + r.end());
                }
                out.put(input.key(), f);
            } else if (input instanceof SingleOptionDialogInput o) {
                String id;
                if (v != null) {
                    id = String.valueOf(v);
                    if (o.entries().stream().noneMatch(e -> e.id().equals(id))) {
                        throw new IllegalArgumentException("'" + input.key() + "' has no option '" + id + "'");
                    }
                } else {
                    id = o.entries().stream().filter(SingleOptionDialogInput.OptionEntry::initial).findFirst()
                            .orElse(o.entries().get(0)).id();
                }
                out.put(input.key(), id);
            }
        }
        return out;
    }

    static void run(DialogViewer viewer, DialogAction action, Map<String, Object> values, Dialog dialog) {
        if (action == null) return;
        if (action instanceof DialogAction.StaticAction s) {
            ClickEvent e = s.value();
            switch (e.action()) {
                case RUN_COMMAND -> command(viewer, ((ClickEvent.Payload.Text) e.payload()).value());
                case SHOW_DIALOG -> viewer.audience().showDialog(((ClickEvent.Payload.Dialog) e.payload()).dialog());
                case CUSTOM -> {
                    ClickEvent.Payload.Custom c = (ClickEvent.Payload.Custom) e.payload();
                    fireCustom(viewer, c.key(), Map.of(), c.nbt());
                }
                default -> viewer.clientAction(e.action().toString() + ":" + (e.payload() instanceof ClickEvent.Payload.Text t ? t.value() : e.payload()));
            }
        } else if (action instanceof DialogAction.CommandTemplateAction t) {
            command(viewer, fill(t.template(), values, dialog));
        } else if (action instanceof DialogAction.CustomClickAction c) {
            if (Callbacks.KEY.equals(c.id())) {
                Callbacks.run(c.additions(), new ResponseView(values, c.additions()), viewer.audience());
            } else {
                fireCustom(viewer, c.id(), values, c.additions());
            }
        }
    }

    private static void command(DialogViewer viewer, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        if (viewer.player() != null) {
            viewer.player().performCommand(line);
        } else {
            viewer.clientAction("run_command:/" + line);
        }
    }

    /** Fills $(key) with each value as text: booleans as the input's onTrue/onFalse, whole numbers without a fraction. */
    static String fill(String template, Map<String, Object> values, Dialog dialog) {
        String out = template;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            String text;
            if (v instanceof Boolean b) {
                BooleanDialogInput input = (BooleanDialogInput) dialog.base().inputs().stream()
                        .filter(i -> i.key().equals(e.getKey())).findFirst().orElseThrow();
                text = b ? input.onTrue() : input.onFalse();
            } else if (v instanceof Float f) {
                text = f == Math.rint(f) ? String.valueOf((long) (float) f) : String.format(Locale.ROOT, "%s", f);
            } else {
                text = String.valueOf(v);
            }
            out = out.replace("$(" + e.getKey() + ")", text);
        }
        return out;
    }

    /** Fires PlayerCustomClickEvent (async when off the main thread) with the values and additions as payload. */
    public static PlayerCustomClickEvent fireCustom(DialogViewer viewer, Key key, Map<String, Object> values, BinaryTagHolder additions) {
        ResponseView view = new ResponseView(values, additions);
        PlayerCustomClickEvent event = new PlayerCustomClickEvent(key, view.payload(), view, viewer.connection(),
                !viewer.server().isPrimaryThread());
        viewer.server().getPluginManager().callEvent(event);
        return event;
    }
}
