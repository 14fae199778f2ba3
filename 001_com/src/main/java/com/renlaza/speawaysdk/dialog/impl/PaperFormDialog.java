/*
 * Builds Paper form dialogs from a list of DialogField inputs and reports what the player entered
 * as a map from field key to value. Fluent setters collect fields and options. show and asTarget
 * call build, which turns each field into a Paper input and wires submit and cancel click
 * callbacks that run the handlers on the server thread. showDuringConfiguration sends the same
 * buttons through ConfigurationClicks for a connection that has no Player object. Both paths share
 * compose, which picks a two-button or one-button layout, and extractSubmission, which fills in a
 * fallback for any field the response lacks.
 */
package com.renlaza.speawaysdk.dialog.impl;

import com.renlaza.speawaysdk.dialog.DialogButtonAction;
import com.renlaza.speawaysdk.dialog.DialogContent;
import com.renlaza.speawaysdk.dialog.DialogField;
import com.renlaza.speawaysdk.dialog.FormDialog;
import com.renlaza.speawaysdk.lang.Palette;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class PaperFormDialog implements FormDialog {

    /**
     * Fixed bounds used by the numberInput overload that takes no range, so that field can only
     * pick values within plus or minus one million.
     */
    private static final float NUMBER_MIN = -1_000_000f;
    private static final float NUMBER_MAX = 1_000_000f;
    private static final int DEFAULT_TEXT_MAX_LENGTH = 256;

    /**
     * Used whenever a numberInput format is null or blank.
     */
    public static final String DEFAULT_NUMBER_LABEL_FORMAT = "%s: %s";

    private final String title;
    private final Plugin plugin;
    private String externalTitle;
    private List<DialogContent> body = List.of();
    /**
     * Fields keep insertion order, which is both the on-screen order and the key order of the
     * submission map. Duplicate keys are not rejected here; in the map a later field's value
     * replaces an earlier one under the same key.
     */
    private final List<DialogField> fields = new ArrayList<>();
    private BiConsumer<Player, Map<String, Object>> submitHandler = (p, m) -> {};
    private Consumer<Player> cancelHandler = p -> {};
    /**
     * When false the dialog shows one submitLabel button; confirmationActions sets it true, which
     * makes compose use the two-button confirm/cancel layout.
     */
    private boolean useConfirmationActions;
    private String cancelLabel = "<bad>İptal";
    private String confirmLabel = "<good>Uygula";
    private String submitLabel = "Submit";
    private boolean canCloseWithEscape = true;
    private boolean pause = false;
    private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;
    /**
     * When set, build uses this for the submit button in place of the callback that calls
     * submitHandler; showDuringConfiguration refuses it.
     */
    private DialogButtonAction submitAction;

    public PaperFormDialog(String title, Plugin plugin) {
        this.title = title;
        this.plugin = plugin;
    }

    @Override
    public FormDialog body(DialogContent... contents) {
        this.body = List.of(contents);
        return this;
    }

    @Override
    public FormDialog externalTitle(String title) {
        this.externalTitle = title;
        return this;
    }

    @Override
    public FormDialog field(DialogField... fields) {
        // Appends, unlike body, which replaces; repeated calls add more fields after the existing
        // ones.
        this.fields.addAll(List.of(fields));
        return this;
    }

    @Override
    public FormDialog textInput(String key, String label, String initial) {
        return textInput(key, label, initial, DEFAULT_TEXT_MAX_LENGTH);
    }

    @Override
    public FormDialog textInput(String key, String label, String initial, int maxLength) {
        // A null initial becomes an empty string, so extractSubmission's text fallback never
        // yields null from this overload.
        return field(DialogField.text(key, label).initial(initial == null ? "" : initial).maxLength(maxLength).build());
    }

    @Override
    public FormDialog multilineTextInput(String key, String label, String initial,
                                          int maxLength, int maxLines, int height) {
        return field(DialogField.text(key, label)
                .initial(initial == null ? "" : initial)
                .maxLength(maxLength)
                .multiline(maxLines, height)
                .build());
    }

    @Override
    public FormDialog booleanInput(String key, String label, boolean initial) {
        return field(DialogField.bool(key, label).initial(initial).build());
    }

    @Override
    public FormDialog numberInput(String key, String label, double initial) {
        // Step 1 over the fixed range; the double initial is narrowed to float, so large or very
        // precise values may be rounded.
        return field(DialogField.range(key, label, NUMBER_MIN, NUMBER_MAX)
                .initial((float) initial)
                .step(1f)
                .build());
    }

    @Override
    public FormDialog numberInput(String key, String label, double initial, double min, double max,
                                  float step) {
        return numberInput(key, label, initial, min, max, step, DEFAULT_NUMBER_LABEL_FORMAT);
    }

    @Override
    public FormDialog numberInput(String key, String label, double initial, double min, double max,
                                  float step, String labelFormat) {
        // Example: a format of "" or "   " becomes "%s: %s"; any non-blank string is passed on as
        // given.
        String fmt = labelFormat == null || labelFormat.isBlank()
                ? DEFAULT_NUMBER_LABEL_FORMAT
                : labelFormat;
        return field(DialogField.range(key, label, (float) min, (float) max)
                .initial((float) initial)
                .step(step)
                .labelFormat(fmt)
                .build());
    }

    @Override
    public FormDialog selectInput(String key, String label, List<String> options) {
        DialogField.Options.Builder b = DialogField.options(key, label);
        // Choices are added in list order; if none ends up flagged initial, input preselects the
        // first and extractSubmission falls back to its id.
        for (String o : options) {
            b.option(o);
        }
        return field(b.build());
    }

    @Override
    public FormDialog sliderInput(String key, String label, double min, double max, double initial) {
        // Like the ranged numberInput but with a fixed 0.01 step and no labelFormat; the parameter
        // order here is min, max, then initial.
        return field(DialogField.range(key, label, (float) min, (float) max)
                .initial((float) initial)
                .step(0.01f)
                .build());
    }

    @Override
    public FormDialog canCloseWithEscape(boolean value) {
        this.canCloseWithEscape = value;
        return this;
    }

    @Override
    public FormDialog pause(boolean value) {
        this.pause = value;
        return this;
    }

    @Override
    public FormDialog afterAction(DialogBase.DialogAfterAction action) {
        this.afterAction = action;
        return this;
    }

    @Override
    public FormDialog onSubmit(BiConsumer<Player, Map<String, Object>> handler) {
        this.submitHandler = handler;
        return this;
    }

    @Override
    public FormDialog confirmationActions(String cancelLabel, String confirmLabel) {
        this.useConfirmationActions = true;
        this.cancelLabel = cancelLabel;
        this.confirmLabel = confirmLabel;
        return this;
    }

    @Override
    public FormDialog submitLabel(String label) {
        // Null or blank labels are ignored and the previous label is kept ("Submit" by default).
        if (label != null && !label.isBlank()) {
            this.submitLabel = label;
        }
        return this;
    }

    @Override
    public FormDialog onCancel(Consumer<Player> handler) {
        this.cancelHandler = handler;
        return this;
    }

    @Override
    public FormDialog submitAction(DialogButtonAction action) {
        this.submitAction = action;
        return this;
    }

    @Override
    public void show(Player player) {
        if (!player.isOnline()) return;
        player.showDialog(build(player));
    }

    @Override
    public Dialog asTarget(Player player) {
        return build(player);
    }

    private @NotNull Dialog build(@NotNull Player player) {
        // The scheduler calls below need the owning plugin, so building fails at once without one.
        if (plugin == null) {
            throw new IllegalStateException("FormDialog on Paper requires DialogFactory.create(logger, plugin) with your plugin instance.");
        }

        List<DialogInput> inputs = fields.stream().map(PaperFormDialog::input).toList();
        // With CLOSE the dialog goes away after one click, so each callback allows a single use;
        // any other after-action keeps it open, and -1 lets the callback fire any number of times.
        ClickCallback.Options opts = ClickCallback.Options.builder()
                .uses(afterAction == DialogBase.DialogAfterAction.CLOSE ? 1 : -1)
                .build();

        // A custom submitAction replaces the built-in callback entirely; otherwise the callback
        // reads the inputs and passes them to submitHandler.
        DialogAction submit = submitAction != null
                ? DialogRendering.action(submitAction, opts)
                : DialogAction.customClick((view, audience) -> {
                    // Ignores clicks from any audience other than the player this dialog was built
                    // for, compared by UUID.
                    if (!(audience instanceof Player p) || !p.getUniqueId().equals(player.getUniqueId())) return;
                    if (view == null) return;
                    // Values are read from the view inside the callback, before scheduling, so the
                    // task receives a finished map instead of the view.
                    final Map<String, Object> values = extractSubmission(view);
                    // runTask runs the handler on the server's main thread on a later tick; the
                    // player may have left by then, hence the isOnline check.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline() && submitHandler != null) {
                            submitHandler.accept(player, values);
                        }
                    });
                }, opts);

        // Cancel uses the same owner check and click options but never reads the inputs.
        DialogAction cancel = DialogAction.customClick((view, audience) -> {
            if (!(audience instanceof Player p) || !p.getUniqueId().equals(player.getUniqueId())) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    cancelHandler.accept(player);
                }
            });
        }, opts);

        return compose(inputs, submit, cancel);
    }

    @Override
    public void showDuringConfiguration(@NotNull PlayerConfigurationConnection connection) {
        if (plugin == null) {
            throw new IllegalStateException("FormDialog on Paper requires DialogFactory.create(logger, plugin) with your plugin instance.");
        }
        if (submitAction != null) {
            throw new IllegalStateException("submitAction cannot be used during configuration; use onSubmit.");
        }
        List<DialogInput> inputs = fields.stream().map(PaperFormDialog::input).toList();
        // During configuration the player is known only by the connection's profile ID, and both
        // handlers below receive null in place of a Player.
        UUID playerId = connection.getProfile().getId();
        // register returns a route holding the submit and cancel keys; the last argument is true
        // for any afterAction other than CLOSE.
        ConfigurationClicks.Route route = ConfigurationClicks.register(
                plugin, playerId,
                view -> {
                    // A null view gives an empty map here, unlike build, which drops the click
                    // when the view is null.
                    Map<String, Object> values = view == null ? Map.of() : extractSubmission(view);
                    if (submitHandler != null) {
                        submitHandler.accept(null, values);
                    }
                },
                () -> cancelHandler.accept(null),
                afterAction != DialogBase.DialogAfterAction.CLOSE
        );
        // Both buttons are plain custom clicks identified only by the route's keys, with a null
        // payload.
        connection.getAudience().showDialog(compose(
                inputs,
                DialogAction.customClick(route.submitKey(), null),
                DialogAction.customClick(route.cancelKey(), null)
        ));
    }

    private @NotNull Dialog compose(@NotNull List<DialogInput> inputs,
                                    @NotNull DialogAction submit,
                                    @NotNull DialogAction cancel) {
        return Dialog.create(f -> {
            // All text, including labels and titles, is deserialized through Palette.mini() each
            // time a dialog is composed, so changes made after show apply on the next build.
            DialogBase.Builder base = DialogBase.builder(Palette.mini().deserialize(title))
                    .body(DialogRendering.body(body))
                    .canCloseWithEscape(canCloseWithEscape)
                    .pause(pause)
                    .afterAction(afterAction)
                    .inputs(inputs);
            // externalTitle is optional; when null the base builder keeps its own default.
            if (externalTitle != null) {
                base.externalTitle(Palette.mini().deserialize(externalTitle));
            }
            DialogBase built = base.build();
            if (useConfirmationActions) {
                // Confirm (submit) comes first and cancel second, each 120 wide.
                f.empty().base(built).type(DialogType.confirmation(
                        ActionButton.builder(Palette.mini().deserialize(confirmLabel))
                                .width(120).action(submit).build(),
                        ActionButton.builder(Palette.mini().deserialize(cancelLabel))
                                .width(120).action(cancel).build()));
            } else {
                // One 200-wide submit button with no tooltip.
                f.empty().base(built).type(DialogType.notice(
                        ActionButton.create(Palette.mini().deserialize(submitLabel), null, 200, submit)));
            }
        });
    }

    private static @NotNull DialogInput input(@NotNull DialogField field) {
        Component label = Palette.mini().deserialize(labelOf(field));
        // There is no default branch, so this relies on the cases covering every DialogField kind;
        // a new kind must also be handled in labelOf and extractSubmission.
        return switch (field) {
            case DialogField.Text t -> {
                var tb = DialogInput.text(t.key(), label)
                        .initial(t.initial())
                        .maxLength(t.maxLength())
                        .labelVisible(t.labelVisible())
                        .width(t.width());
                if (t.multiline() != null) {
                    tb.multiline(TextDialogInput.MultilineOptions.create(
                            t.multiline().maxLines(), t.multiline().height()));
                }
                yield tb.build();
            }
            case DialogField.Bool b -> DialogInput.bool(b.key(), label)
                    .initial(b.initial())
                    .onTrue(b.onTrue())
                    .onFalse(b.onFalse())
                    .build();
            case DialogField.Range r -> {
                var rb = DialogInput.numberRange(r.key(), label, r.min(), r.max())
                        .labelFormat(r.labelFormat())
                        .width(r.width());
                // initial and step may be null; only set values are passed on, so the Paper
                // builder's own defaults apply otherwise.
                if (r.initial() != null) {
                    rb.initial(r.initial());
                }
                if (r.step() != null) {
                    rb.step(r.step());
                }
                yield rb.build();
            }
            case DialogField.Options o -> {
                List<SingleOptionDialogInput.OptionEntry> entries = new ArrayList<>();
                // If any choice is flagged initial, every entry keeps its own flag; otherwise only
                // index 0 is selected. Example: choices a, b, c with none flagged give a=true,
                // b=false, c=false.
                boolean anyInitial = o.choices().stream().anyMatch(DialogField.Options.Choice::initial);
                for (int i = 0; i < o.choices().size(); i++) {
                    DialogField.Options.Choice c = o.choices().get(i);
                    entries.add(SingleOptionDialogInput.OptionEntry.create(
                            c.id(),
                            Palette.mini().deserialize(c.display()),
                            anyInitial ? c.initial() : i == 0));
                }
                yield DialogInput.singleOption(o.key(), label, entries)
                        .labelVisible(o.labelVisible())
                        .width(o.width())
                        .build();
            }
        };
    }

    /**
     * Each DialogField kind exposes its own label accessor, so the label is read case by case.
     */
    private static @NotNull String labelOf(@NotNull DialogField field) {
        return switch (field) {
            case DialogField.Text t -> t.label();
            case DialogField.Bool b -> b.label();
            case DialogField.Range r -> r.label();
            case DialogField.Options o -> o.label();
        };
    }

    /**
     * Iterates the fields in order and puts one value per field, so every field key always appears
     * in the result even when the response lacks it.
     */
    private Map<String, Object> extractSubmission(DialogResponseView view) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DialogField field : fields) {
            String key = field.key();
            switch (field) {
                case DialogField.Text t -> {
                    String val = view.getText(key);
                    // Missing text falls back to the field's initial value.
                    values.put(key, val != null ? val : t.initial());
                }
                case DialogField.Bool b -> {
                    Boolean val = view.getBoolean(key);
                    values.put(key, val != null ? val : b.initial());
                }
                case DialogField.Range r -> {
                    // Range values are widened to double, and the fallback order is response, then
                    // initial, then the midpoint; for example min 0 and max 10 with no initial
                    // give 5.0.
                    Float val = view.getFloat(key);
                    if (val != null) {
                        values.put(key, (double) val);
                    } else if (r.initial() != null) {
                        values.put(key, (double) r.initial());
                    } else {
                        values.put(key, (double) ((r.min() + r.max()) / 2f));
                    }
                }
                // Options are read with getText; a null or blank answer falls back to the first
                // choice flagged initial, then to the first choice's id, and to an empty string
                // when there are no choices.
                case DialogField.Options o -> {
                    String val = view.getText(key);
                    if (val == null || val.isBlank()) {
                        val = o.choices().stream()
                                .filter(DialogField.Options.Choice::initial)
                                .map(DialogField.Options.Choice::id)
                                .findFirst()
                                .orElseGet(() -> o.choices().isEmpty() ? "" : o.choices().get(0).id());
                    }
                    values.put(key, val);
                }
            }
        }
        return values;
    }
}
