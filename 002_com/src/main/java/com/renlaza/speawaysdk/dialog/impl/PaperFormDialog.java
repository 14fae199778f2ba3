/*
 * Builds a Paper dialog form from typed fields collected by fluent setters and renders a new
 * dialog for one viewer on every show, asTarget or showDuringConfiguration call. Both render paths
 * turn each field into a Paper input through input, create submit and cancel actions, and pass
 * them to compose, which picks either a single-button notice or a two-button cancel/confirm
 * layout. On submit, extractSubmission reads each field's value from the response view, falling
 * back to the field's own defaults, and hands the ordered map to the submit handler. In-game
 * handlers run on the main server thread through the Bukkit scheduler, while configuration-phase
 * clicks go through ConfigurationClicks routes keyed by the profile id.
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
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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

/**
 * Paper dialog renderer. Built fresh every time per viewer because the
 * {@link Dialog} holds viewer-bound callback closures. The submit button
 * carries every field's {@code key -> value}.
 */
public final class PaperFormDialog implements FormDialog {

    /**
     * Parsed through Palette.mini() each time compose runs, so markup tags in the string become
     * formatting.
     */
    private final String title;
    /**
     * Required by both render paths, which throw IllegalStateException when it is null; it owns
     * the scheduled handler tasks and the configuration click routes.
     */
    private final Plugin plugin;

    private String externalTitle;
    /**
     * body() replaces this whole list on each call, while field() appends to fields, so repeated
     * field calls accumulate but repeated body calls do not.
     */
    private List<DialogContent> body = List.of();
    private final List<DialogField> fields = new ArrayList<>();

    /**
     * No-op defaults let the click callbacks call the handlers without a registration check;
     * submitHandler is still null-checked before use, cancelHandler is not.
     */
    private BiConsumer<Player, Map<String, Object>> submitHandler = (p, v) -> {};
    private Consumer<Player> cancelHandler = p -> {};
    /**
     * When false, compose shows only the submitLabel button and the cancel action is never
     * attached; cancelLabel and confirmLabel only matter once confirmationActions sets this.
     */
    private boolean useConfirmationActions = false;
    private String cancelLabel = "<bad>İptal";
    private String confirmLabel = "<good>Uygula";
    private String submitLabel = "Submit";
    private boolean canCloseWithEscape = true;
    private boolean pause = false;
    /**
     * Besides the dialog's own after-action, this decides callback reuse in build: CLOSE makes
     * each click callback single-use, any other value gives -1 (unlimited uses).
     */
    private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;
    /**
     * When set, build converts it with DialogRendering.action instead of the built-in click, so
     * onSubmit and extractSubmission are bypassed for in-game showing; showDuringConfiguration
     * rejects it.
     */
    private DialogButtonAction submitAction;

    public PaperFormDialog(String title, Plugin plugin) {
        this.title = title;
        this.plugin = plugin;
    }

    @Override public FormDialog body(DialogContent... parts) { this.body = List.of(parts); return this; }
    @Override public FormDialog externalTitle(String text) { this.externalTitle = text; return this; }
    @Override public FormDialog field(DialogField... fields) { this.fields.addAll(List.of(fields)); return this; }

    @Override
    public FormDialog textInput(String key, String label, String initial) {
        // Delegates with DEFAULT_TEXT_MAX_LENGTH, a 256-character limit.
        return textInput(key, label, initial, DEFAULT_TEXT_MAX_LENGTH);
    }

    @Override
    public FormDialog textInput(String key, String label, String initial, int maxLength) {
        // A null initial becomes the empty string, which is also what extractSubmission falls back
        // to when the view returns no text.
        return field(DialogField.text(key, label).initial(initial == null ? "" : initial)
                .maxLength(maxLength).build());
    }

    @Override
    public FormDialog multilineTextInput(String key, String label, String initial, int maxLength, int height, int maxLines) {
        return field(DialogField.text(key, label).initial(initial == null ? "" : initial)
                .maxLength(maxLength).multiline(maxLines, height).build());
    }

    @Override
    public FormDialog booleanInput(String key, String label, boolean initial) {
        return field(DialogField.bool(key, label).initial(initial).build());
    }

    @Override
    public FormDialog numberInput(String key, String label, double initial) {
        // Unbounded-looking numbers still get a range of -1,000,000 to 1,000,000 with step 1; the
        // double initial is narrowed to float.
        return field(DialogField.range(key, label, NUMBER_MIN, NUMBER_MAX)
                .initial((float) initial).step(1f).build());
    }

    @Override
    public FormDialog numberInput(String key, String label, double initial, double min, double max, float step) {
        return numberInput(key, label, initial, min, max, step, DEFAULT_NUMBER_LABEL_FORMAT);
    }

    @Override
    public FormDialog numberInput(String key, String label, double initial, double min, double max, float step,
                                  String labelFormat) {
        // Null or blank formats fall back to DEFAULT_NUMBER_LABEL_FORMAT, "%s: %s".
        String format = labelFormat == null || labelFormat.isBlank()
                ? DEFAULT_NUMBER_LABEL_FORMAT
                : labelFormat;
        // min, max and initial are narrowed from double to float, so very large or very precise
        // values lose precision.
        return field(DialogField.range(key, label, (float) min, (float) max)
                .initial((float) initial).step(step).labelFormat(format).build());
    }

    @Override
    public FormDialog selectInput(String key, String label, List<String> optionIds) {
        // Each id becomes one choice with no initial flag, so input and extractSubmission both
        // treat the first id as the default.
        DialogField.Options.Builder options = DialogField.options(key, label);
        for (String id : optionIds) options.option(id);
        return field(options.build());
    }

    @Override
    public FormDialog sliderInput(String key, String label, double initial, double min, double max) {
        // A fixed 0.01 step gives fine-grained slider movement, e.g. 0 to 1 allows 101 positions.
        return field(DialogField.range(key, label, (float) min, (float) max)
                .initial((float) initial).step(0.01f).build());
    }

    @Override public FormDialog canCloseWithEscape(boolean value) { this.canCloseWithEscape = value; return this; }
    @Override public FormDialog pause(boolean value) { this.pause = value; return this; }
    @Override public FormDialog afterAction(DialogBase.DialogAfterAction action) { this.afterAction = action; return this; }
    @Override public FormDialog onSubmit(BiConsumer<Player, Map<String, Object>> handler) { this.submitHandler = handler; return this; }
    @Override public FormDialog confirmationActions(String confirm, String cancel) {
        this.useConfirmationActions = true;
        this.cancelLabel = cancel;
        this.confirmLabel = confirm;
        return this;
    }
    @Override public FormDialog submitLabel(String label) {
        // Null or blank labels are ignored, keeping "Submit" or the last accepted label.
        if (label != null && !label.isBlank()) this.submitLabel = label;
        return this;
    }
    @Override public FormDialog onCancel(Consumer<Player> handler) { this.cancelHandler = handler; return this; }

    @Override public FormDialog submitAction(DialogButtonAction action) { this.submitAction = action; return this; }

    @Override
    public void show(Player viewer) {
        // Offline viewers are skipped silently; asTarget builds regardless of online state.
        if (!viewer.isOnline()) return;
        viewer.showDialog(build(viewer));
    }

    @Override
    public Dialog asTarget(Player viewer) {
        return build(viewer);
    }

    /**
     * Built per viewer because the click closures capture this viewer and compare clicker UUIDs
     * against it.
     */
    private Dialog build(Player viewer) {
        if (plugin == null) {
            throw new IllegalStateException(
                    "FormDialog on Paper requires DialogFactory.create(logger, plugin) with your plugin instance.");
        }

        // Enterable inputs handle their own initial value/state; the submit button carries the map.
        List<DialogInput> enterable = fields.stream().map(PaperFormDialog::input).toList();

        // Example: afterAction CLOSE gives uses(1), so a second click on the same callback does
        // nothing; NOTICE or NONE gives -1.
        ClickCallback.Options clickOptions = ClickCallback.Options.builder()
                .uses(afterAction == DialogBase.DialogAfterAction.CLOSE ? 1 : -1)
                .build();
        DialogAction submit = submitAction != null
                ? DialogRendering.action(submitAction, clickOptions)
                : DialogAction.customClick((view, audience) -> {
                    // Clicks from any audience other than this viewer, matched by UUID, or without
                    // a response view are dropped.
                    if (!(audience instanceof Player clicker) || !clicker.getUniqueId().equals(viewer.getUniqueId())
                            || view == null) {
                        return;
                    }
                    // Values are read right away in the click callback, then runTask moves the
                    // handler to the main thread, where the viewer's online state is checked again
                    // because they may have left in between.
                    Map<String, Object> values = extractSubmission(view);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (viewer.isOnline() && submitHandler != null) submitHandler.accept(viewer, values);
                    });
                }, clickOptions);

        // Cancel needs no response view, so only the clicker identity is checked.
        DialogAction cancel = DialogAction.customClick((view, audience) -> {
            if (!(audience instanceof Player clicker) || !clicker.getUniqueId().equals(viewer.getUniqueId())) {
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (viewer.isOnline()) cancelHandler.accept(viewer);
            });
        }, clickOptions);

        // The viewer's locale picks the language of the choice-cycling hint.
        return compose(enterable, submit, cancel, viewer.locale());
    }

    @Override
    public void showDuringConfiguration(@NotNull PlayerConfigurationConnection connection) {
        if (plugin == null) {
            throw new IllegalStateException(
                    "FormDialog on Paper requires DialogFactory.create(logger, plugin) with your plugin instance.");
        }
        // Configuration clicks are served only by the route's submit and cancel keys, so only
        // onSubmit and onCancel handlers can run here.
        if (submitAction != null) {
            throw new IllegalStateException("submitAction cannot be used during configuration; use onSubmit.");
        }
        List<DialogInput> enterable = fields.stream().map(PaperFormDialog::input).toList();
        // The connection's profile id keys the registered routes in place of a Player.
        UUID profileId = connection.getProfile().getId();
        // The last argument is true whenever afterAction is not CLOSE, the same condition that
        // gives unlimited callback uses in build.
        ConfigurationClicks.Route route = ConfigurationClicks.register(plugin, profileId,
                view -> {
                    // Without a response view an empty map is submitted.
                    Map<String, Object> values = view == null ? Map.of() : extractSubmission(view);
                    // No Player exists during configuration, so both handlers receive null as the
                    // player and must accept it.
                    if (submitHandler != null) submitHandler.accept(null, values);
                },
                () -> cancelHandler.accept(null),
                afterAction != DialogBase.DialogAfterAction.CLOSE
        );
        // The hint is always English here because no player locale is available; both actions are
        // custom clicks on the route keys with no payload.
        connection.getAudience().showDialog(compose(enterable,
                DialogAction.customClick(route.submitKey(), null),
                DialogAction.customClick(route.cancelKey(), null),
                Locale.ENGLISH));
    }

    /**
     * Click / Shift+click / scroll hint for options inputs. Returns Turkish or English
     * by matching {@code locale}'s language (anything not Turkish → English).
     */
    private static @NotNull String cycleHint(@NotNull Locale locale) {
        // Only the language part is compared: a Locale of tr_TR gives the Turkish hint, while
        // de_DE or en_US gives the English one.
        return "tr".equals(locale.getLanguage())
                ? "<gray>Seçenek: <white>tık</white> sonraki ▶   ◀ <white>Shift+tık</white> veya <white>tekerlek</white> önceki"
                : "<gray>Choices: <white>click</white> next ▶   ◀ <white>Shift+click</white> or <white>scroll</white> previous";
    }

    private Dialog compose(List<DialogInput> enterable, DialogAction submit, DialogAction cancel, Locale locale) {
        List<DialogContent> effectiveBody = body;
        // The hint appears only for options fields with more than two choices; a two-choice field
        // toggles with one click and gets none.
        boolean hasMultiChoiceField = fields.stream()
                .anyMatch(f -> f instanceof DialogField.Options options && options.choices().size() > 2);
        if (hasMultiChoiceField) { // append the cycle hint once an options field has more than two choices
            // Copied because body may be the immutable List.of result, and so the stored body is
            // not changed by repeated builds.
            effectiveBody = new ArrayList<>(body);
            effectiveBody.add(DialogContent.text(cycleHint(locale)));
        }
        // Effectively final alias so the factory lambda can capture it.
        List<DialogContent> finalBody = effectiveBody;
        return Dialog.create(factory -> {
            DialogBase.Builder base = DialogBase.builder(Palette.mini().deserialize(title))
                    .body(DialogRendering.body(finalBody))
                    .canCloseWithEscape(canCloseWithEscape)
                    .pause(pause)
                    .afterAction(afterAction)
                    .inputs(enterable);
            if (externalTitle != null) base.externalTitle(Palette.mini().deserialize(externalTitle));
            DialogBase built = base.build();

            // Cancel comes first, then confirm, each 150 wide in two columns with no exit action.
            if (useConfirmationActions) {
                ActionButton cancelButton = ActionButton.builder(Palette.mini().deserialize(cancelLabel))
                        .width(150).action(cancel).build();
                ActionButton confirmButton = ActionButton.builder(Palette.mini().deserialize(confirmLabel))
                        .width(150).action(submit).build();
                factory.empty()
                        .base(built)
                        .type(DialogType.multiAction(List.of(cancelButton, confirmButton), null, 2));
            } else {
                // Single submit button 200 wide with no tooltip; the cancel action goes unused in
                // this layout.
                factory.empty()
                        .base(built)
                        .type(DialogType.notice(
                                ActionButton.create(Palette.mini().deserialize(submitLabel), null, 200, submit)));
            }
        });
    }

    /**
     * Converts one field into its Paper input; the switch covers the four field kinds with no
     * default branch.
     */
    private static DialogInput input(DialogField field) {
        Component label = Palette.mini().deserialize(labelOf(field));
        return switch (field) {
            case DialogField.Text f -> {
                TextDialogInput.Builder b = DialogInput.text(f.key(), label)
                        .initial(f.initial()).maxLength(f.maxLength())
                        .labelVisible(f.labelVisible()).width(f.width());
                // Multiline options are applied only when the field has them, otherwise the input
                // stays single-line.
                if (f.multiline() != null) {
                    b.multiline(TextDialogInput.MultilineOptions.create(
                            f.multiline().maxLines(), f.multiline().height()));
                }
                yield b.build();
            }
            case DialogField.Bool f -> DialogInput.bool(f.key(), label)
                    .initial(f.initial())
                    .onTrue(f.onTrue())
                    .onFalse(f.onFalse())
                    .build();
            case DialogField.Range f -> {
                NumberRangeDialogInput.Builder b = DialogInput.numberRange(f.key(), label, f.min(), f.max())
                        .labelFormat(f.labelFormat())
                        .width(f.width());
                // Null initial or step leaves Paper's own defaults in place.
                if (f.initial() != null) b.initial(f.initial());
                if (f.step() != null) b.step(f.step());
                yield b.build();
            }
            case DialogField.Options f -> {
                List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
                // If any choice is flagged initial, flags decide the selection; otherwise index 0
                // is selected. Example: choices a, b*, c select b; a, b, c select a.
                boolean hasChoiceFlags = f.choices().stream().anyMatch(DialogField.Options.Choice::initial);
                for (int i = 0; i < f.choices().size(); i++) {
                    DialogField.Options.Choice choice = f.choices().get(i);
                    boolean defaultSelected = hasChoiceFlags ? choice.initial() : i == 0;
                    options.add(SingleOptionDialogInput.OptionEntry.create(
                            choice.id(), Palette.mini().deserialize(choice.display()), defaultSelected));
                }
                yield DialogInput.singleOption(f.key(), label, options)
                        .labelVisible(f.labelVisible())
                        .width(f.width())
                        .build();
            }
        };
    }

    private static String labelOf(DialogField field) {
        return switch (field) {
            case DialogField.Text f -> f.label();
            case DialogField.Bool f -> f.label();
            case DialogField.Range f -> f.label();
            case DialogField.Options f -> f.label();
        };
    }

    /**
     * LinkedHashMap keeps field order; two fields with the same key overwrite the value but keep
     * the first insertion position.
     */
    private Map<String, Object> extractSubmission(DialogResponseView view) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (DialogField field : fields) {
            String key = field.key();
            switch (field) {
                case DialogField.Text text -> {
                    String value = view.getText(key);
                    // Missing text falls back to the field's initial value.
                    result.put(key, value != null ? value : text.initial());
                }
                case DialogField.Bool bool -> {
                    Boolean value = view.getBoolean(key);
                    result.put(key, value != null ? value : bool.initial());
                }
                case DialogField.Range range -> {
                    // Floats are widened to double so every range value in the map has the same
                    // type.
                    Float value = view.getFloat(key);
                    if (value != null) {
                        result.put(key, value.doubleValue());
                    } else if (range.initial() != null) {
                        result.put(key, range.initial().doubleValue());
                    } else {
                        // No response and no initial gives the midpoint, e.g. min 0 and max 10
                        // give 5.0.
                        result.put(key, (double) ((range.min() + range.max()) / 2.0f));
                    }
                }
                case DialogField.Options options -> {
                    // Option selections are read as text, and a blank value counts as missing.
                    String value = view.getText(key);
                    if (value != null && !value.isBlank()) {
                        result.put(key, value);
                    } else {
                        // Fallback order matches input: first flagged choice, else the first
                        // choice, else the empty string when there are no choices.
                        String defaultValue = options.choices().stream()
                                .filter(DialogField.Options.Choice::initial)
                                .map(DialogField.Options.Choice::id)
                                .findFirst()
                                .orElseGet(() -> options.choices().isEmpty() ? "" : options.choices().getFirst().id());
                        result.put(key, defaultValue);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Bounds for the plain numberInput overload.
     */
    private static final float NUMBER_MIN = -1_000_000f;
    private static final float NUMBER_MAX = 1_000_000f;
    private static final int DEFAULT_TEXT_MAX_LENGTH = 256;
    public static final String DEFAULT_NUMBER_LABEL_FORMAT = "%s: %s";
}
