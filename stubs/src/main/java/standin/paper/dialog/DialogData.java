// Paper stand-in server (not a real API): dialogs behind the io.papermc.paper dialog stand-in types.
package standin.paper.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.ItemDialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.DialogListType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import io.papermc.paper.registry.data.dialog.type.NoticeType;
import io.papermc.paper.registry.set.RegistrySet;
import java.util.List;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.inventory.ItemStack;

/** The values behind the dialog API: plain records and their builders (checked as Minecraft limits them). */
public final class DialogData {
    private DialogData() {
    }

    static int checkWidth(int width, int min, int max) {
        if (width < min || width > max) {
            throw new IllegalArgumentException("width must be between " + min + " and " + max + ": " + width);
        }
        return width;
    }

    public record Base(Component title, Component externalTitle, boolean canCloseWithEscape, boolean pause,
                       DialogBase.DialogAfterAction afterAction, List<DialogBody> body, List<DialogInput> inputs) implements DialogBase {
    }

    public static final class BaseBuilder implements DialogBase.Builder {
        private final Component title;
        private Component externalTitle;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        public BaseBuilder(Component title) {
            this.title = java.util.Objects.requireNonNull(title, "title");
        }

        @Override public DialogBase.Builder externalTitle(Component externalTitle) { this.externalTitle = externalTitle; return this; }
        @Override public DialogBase.Builder canCloseWithEscape(boolean v) { this.canCloseWithEscape = v; return this; }
        @Override public DialogBase.Builder pause(boolean v) { this.pause = v; return this; }
        @Override public DialogBase.Builder afterAction(DialogBase.DialogAfterAction v) { this.afterAction = java.util.Objects.requireNonNull(v); return this; }
        @Override public DialogBase.Builder body(List<? extends DialogBody> body) { this.body = List.copyOf(body); return this; }
        @Override public DialogBase.Builder inputs(List<? extends DialogInput> inputs) { this.inputs = List.copyOf(inputs); return this; }

        @Override
        public DialogBase build() {
            return new Base(title, externalTitle, canCloseWithEscape, pause, afterAction, body, inputs);
        }
    }

    public record Button(Component label, Component tooltip, int width, DialogAction action) implements ActionButton {
        public Button {
            java.util.Objects.requireNonNull(label, "label");
            checkWidth(width, 1, 1024);
        }
    }

    public static final class ButtonBuilder implements ActionButton.Builder {
        private final Component label;
        private Component tooltip;
        private int width = 150;
        private DialogAction action;

        public ButtonBuilder(Component label) {
            this.label = label;
        }

        @Override public ActionButton.Builder tooltip(Component tooltip) { this.tooltip = tooltip; return this; }
        @Override public ActionButton.Builder width(int width) { this.width = checkWidth(width, 1, 1024); return this; }
        @Override public ActionButton.Builder action(DialogAction action) { this.action = action; return this; }
        @Override public ActionButton build() { return new Button(label, tooltip, width, action); }
    }

    public record CommandTemplate(String template) implements DialogAction.CommandTemplateAction {
    }

    public record Static(ClickEvent value) implements DialogAction.StaticAction {
    }

    public record CustomClick(Key id, BinaryTagHolder additions) implements DialogAction.CustomClickAction {
    }

    public record PlainMessage(Component contents, int width) implements PlainMessageDialogBody {
        public PlainMessage {
            checkWidth(width, 1, 1024);
        }
    }

    public record ItemBody(ItemStack item, PlainMessageDialogBody description, boolean showDecorations, boolean showTooltip,
                           int width, int height) implements ItemDialogBody {
    }

    public static final class ItemBodyBuilder implements ItemDialogBody.Builder {
        private final ItemStack item;
        private PlainMessageDialogBody description;
        private boolean showDecorations = true;
        private boolean showTooltip = true;
        private int width = 16;
        private int height = 16;

        public ItemBodyBuilder(ItemStack item) {
            this.item = item.clone();
        }

        @Override public ItemDialogBody.Builder description(PlainMessageDialogBody d) { this.description = d; return this; }
        @Override public ItemDialogBody.Builder showDecorations(boolean v) { this.showDecorations = v; return this; }
        @Override public ItemDialogBody.Builder showTooltip(boolean v) { this.showTooltip = v; return this; }
        @Override public ItemDialogBody.Builder width(int w) { this.width = checkWidth(w, 1, 256); return this; }
        @Override public ItemDialogBody.Builder height(int h) { this.height = checkWidth(h, 1, 256); return this; }
        @Override public ItemDialogBody build() { return new ItemBody(item, description, showDecorations, showTooltip, width, height); }
    }

    /**
     * Neither value is checked here, unlike Paper, which rejects a maxLines below 1 and a height
     * outside 1 to 512; a null value still leaves that option unset.
     */
    public record Multiline(Integer maxLines, Integer height) implements TextDialogInput.MultilineOptions {
    }

    public record Text(String key, int width, Component label, boolean labelVisible, String initial, int maxLength,
                       TextDialogInput.MultilineOptions multiline) implements TextDialogInput {
    }

    public static final class TextBuilder implements TextDialogInput.Builder {
        private final String key;
        private final Component label;
        private int width = 200;
        private boolean labelVisible = true;
        private String initial = "";
        private int maxLength = 32;
        private TextDialogInput.MultilineOptions multiline;

        public TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        @Override public TextDialogInput.Builder width(int w) { this.width = checkWidth(w, 1, 1024); return this; }
        @Override public TextDialogInput.Builder labelVisible(boolean v) { this.labelVisible = v; return this; }
        @Override public TextDialogInput.Builder initial(String v) { this.initial = java.util.Objects.requireNonNull(v, "initial"); return this; }
        @Override public TextDialogInput.Builder maxLength(int v) { if (v < 1) throw new IllegalArgumentException("maxLength must be positive"); this.maxLength = v; return this; }
        @Override public TextDialogInput.Builder multiline(TextDialogInput.MultilineOptions v) { this.multiline = v; return this; }
        @Override public TextDialogInput build() { return new Text(key, width, label, labelVisible, initial, maxLength, multiline); }
    }

    public record Bool(String key, Component label, boolean initial, String onTrue, String onFalse) implements BooleanDialogInput {
    }

    public static final class BoolBuilder implements BooleanDialogInput.Builder {
        private final String key;
        private final Component label;
        private boolean initial;
        private String onTrue = "true";
        private String onFalse = "false";

        public BoolBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        @Override public BooleanDialogInput.Builder initial(boolean v) { this.initial = v; return this; }
        @Override public BooleanDialogInput.Builder onTrue(String v) { this.onTrue = java.util.Objects.requireNonNull(v, "onTrue"); return this; }
        @Override public BooleanDialogInput.Builder onFalse(String v) { this.onFalse = java.util.Objects.requireNonNull(v, "onFalse"); return this; }
        @Override public BooleanDialogInput build() { return new Bool(key, label, initial, onTrue, onFalse); }
    }

    public record Range(String key, int width, Component label, String labelFormat, float start, float end, Float initial,
                        Float step) implements NumberRangeDialogInput {
    }

    public static final class RangeBuilder implements NumberRangeDialogInput.Builder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private int width = 200;
        private String labelFormat = "options.generic_value";
        private Float initial;
        private Float step;

        public RangeBuilder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        @Override public NumberRangeDialogInput.Builder width(int w) { this.width = checkWidth(w, 1, 1024); return this; }
        @Override public NumberRangeDialogInput.Builder labelFormat(String v) { this.labelFormat = java.util.Objects.requireNonNull(v, "labelFormat"); return this; }

        @Override
        public NumberRangeDialogInput.Builder initial(Float v) {
            if (v != null && (v < Math.min(start, end) || v > Math.max(start, end))) {
                throw new IllegalArgumentException("initial must be within the range");
            }
            this.initial = v;
            return this;
        }

        @Override
        public NumberRangeDialogInput.Builder step(Float v) {
            if (v != null && v <= 0) throw new IllegalArgumentException("step must be positive");
            this.step = v;
            return this;
        }

        @Override public NumberRangeDialogInput build() { return new Range(key, width, label, labelFormat, start, end, initial, step); }
    }

    public record Option(String id, Component display, boolean initial) implements SingleOptionDialogInput.OptionEntry {
    }

    public record Options(String key, int width, List<SingleOptionDialogInput.OptionEntry> entries, Component label,
                          boolean labelVisible) implements SingleOptionDialogInput {
    }

    public static final class OptionsBuilder implements SingleOptionDialogInput.Builder {
        private final String key;
        private final Component label;
        private final List<SingleOptionDialogInput.OptionEntry> entries;
        private int width = 200;
        private boolean labelVisible = true;

        public OptionsBuilder(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
            if (entries.isEmpty()) throw new IllegalArgumentException("entries must not be empty");
            if (entries.stream().filter(SingleOptionDialogInput.OptionEntry::initial).count() > 1) {
                throw new IllegalArgumentException("only one entry can be initial");
            }
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        @Override public SingleOptionDialogInput.Builder width(int w) { this.width = checkWidth(w, 1, 1024); return this; }
        @Override public SingleOptionDialogInput.Builder labelVisible(boolean v) { this.labelVisible = v; return this; }
        @Override public SingleOptionDialogInput build() { return new Options(key, width, entries, label, labelVisible); }
    }

    public record Notice(ActionButton action) implements NoticeType {
    }

    public record Confirmation(ActionButton yesButton, ActionButton noButton) implements ConfirmationType {
    }

    public record MultiAction(List<ActionButton> actions, ActionButton exitAction, int columns) implements MultiActionType {
    }

    public static final class MultiActionBuilder implements MultiActionType.Builder {
        private final List<ActionButton> actions;
        private ActionButton exitAction;
        private int columns = 2;

        public MultiActionBuilder(List<ActionButton> actions) {
            if (actions.isEmpty()) throw new IllegalArgumentException("actions must not be empty");
            this.actions = List.copyOf(actions);
        }

        @Override public MultiActionType.Builder exitAction(ActionButton v) { this.exitAction = v; return this; }

        @Override
        public MultiActionType.Builder columns(int v) {
            if (v < 1) throw new IllegalArgumentException("columns must be positive");
            this.columns = v;
            return this;
        }

        @Override public MultiActionType build() { return new MultiAction(actions, exitAction, columns); }
    }

    public record DialogList(RegistrySet<Dialog> dialogs, ActionButton exitAction, int columns, int buttonWidth) implements DialogListType {
    }

    public static final class DialogListBuilder implements DialogListType.Builder {
        private final RegistrySet<Dialog> dialogs;
        private ActionButton exitAction;
        private int columns = 2;
        private int buttonWidth = 150;

        public DialogListBuilder(RegistrySet<Dialog> dialogs) {
            this.dialogs = dialogs;
        }

        @Override public DialogListType.Builder exitAction(ActionButton v) { this.exitAction = v; return this; }

        @Override
        public DialogListType.Builder columns(int v) {
            if (v < 1) throw new IllegalArgumentException("columns must be positive");
            this.columns = v;
            return this;
        }

        @Override public DialogListType.Builder buttonWidth(int v) { this.buttonWidth = checkWidth(v, 1, 1024); return this; }
        @Override public DialogListType build() { return new DialogList(dialogs, exitAction, columns, buttonWidth); }
    }
}
