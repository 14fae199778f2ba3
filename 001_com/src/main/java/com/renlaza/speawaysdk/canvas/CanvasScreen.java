/*
 * Builds and opens a one-off Paper dialog that shows a rendered canvas with optional inputs and
 * buttons. The builder methods collect settings into mutable fields. open() then calls build() for
 * one player, sends the dialog and times the round trip. Every button passes through callback(),
 * which ignores clicks from anyone but that player and runs the handler on the main thread.
 * callback() and open() share the CanvasClicks.CLICKED map: a click stores a timestamp that an
 * open() run by its action consumes, so a screen opened from a button is timed from that click. closeFor() is
 * the static way to remove the dialog.
 */
package com.renlaza.speawaysdk.canvas;

import com.renlaza.speawaysdk.lang.Palette;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Composes a {@link Canvas} image with optional form controls and action buttons in one
 * modal dialog.
 *
 * <p>The canvas is the dialog body, shown with {@code DialogBody.plainMessage} at the width
 * given by {@link Canvas#bodyWidth(int)} for the player's scale. Inputs and buttons follow
 * it; with no buttons the dialog is a notice with only the close button, otherwise a
 * multi-action dialog laid out in {@link #columns(int)} columns.
 *
 * <p>Button widths are in pixels, not canvas slots, and labels and tooltips are
 * MiniMessage. Each action only reacts to the player the dialog was opened for and runs on
 * the main thread.
 */
public final class CanvasScreen {

    /**
     * Label is deserialized when the button is added; the tooltip stays as MiniMessage text and is
     * only deserialized in build(), when it is non-null.
     */
    private record Button(Component label, int width,
                          @Nullable String tooltip, BiConsumer<Player, DialogResponseView> action) {
    }

    private final Component title;
    private final Canvas canvas;
    /**
     * Passed to the dialog base in the order they were added.
     */
    private final List<DialogInput> inputs = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    /**
     * MiniMessage text, deserialized in build(), so a later closeLabel() call affects dialogs
     * built afterwards.
     */
    private String closeLabel = "Close";
    @Nullable
    private BiConsumer<Player, DialogResponseView> onClose;
    private int columns = 2;
    private boolean escape = true;
    /**
     * Threshold in whole milliseconds; totals at or below it are not logged.
     */
    private static final long SLOW_MS = 300L;

    private CanvasScreen(Component title, Canvas canvas) {
        this.title = title;
        this.canvas = canvas;
    }

    /**
     * Starts a screen with the given MiniMessage title and canvas body.
     */
    @NotNull
    public static CanvasScreen of(@NotNull String titleMini, @NotNull Canvas canvas) {
        return new CanvasScreen(Palette.mini().deserialize(titleMini), canvas);
    }

    /**
     * Adds a form field below the body. The dialog reports the values through the view.
     */
    @NotNull
    public CanvasScreen input(@NotNull DialogInput input) {
        this.inputs.add(input);
        return this;
    }

    /**
     * Adds an action button. {@code width} is in pixels; buttons are laid out in entry order
     * over {@link #columns(int)} columns.
     */
    @NotNull
    public CanvasScreen button(@NotNull String labelMini, int width,
                               @NotNull BiConsumer<Player, DialogResponseView> action) {
        return button(labelMini, width, null, action);
    }

    /**
     * Adds an action button with a separate MiniMessage tooltip.
     */
    @NotNull
    public CanvasScreen button(@NotNull String labelMini, int width,
                               @Nullable String tooltipMini,
                               @NotNull BiConsumer<Player, DialogResponseView> action) {
        this.buttons.add(new Button(Palette.mini().deserialize(labelMini), width, tooltipMini, action));
        return this;
    }

    /**
     * Sets how many buttons a row can hold (default 2, at least 1).
     */
    @NotNull
    public CanvasScreen columns(int columns) {
        this.columns = Math.max(1, columns);
        return this;
    }

    /**
     * Sets the MiniMessage close-button label. The default is {@code Close}.
     */
    @NotNull
    public CanvasScreen closeLabel(@NotNull String miniMessage) {
        this.closeLabel = miniMessage;
        return this;
    }

    /**
     * Runs the given action when the close button is used, instead of closing the inventory.
     */
    @NotNull
    public CanvasScreen onClose(@NotNull BiConsumer<Player, DialogResponseView> action) {
        this.onClose = action;
        return this;
    }

    /**
     * Controls escape closing (default true). Set false for dialogs where closing must be
     * explicit.
     */
    @NotNull
    public CanvasScreen closeWithEscape(boolean closeWithEscape) {
        this.escape = closeWithEscape;
        return this;
    }

    /**
     * Builds and sends the dialog. When the time from the triggering click (or from this call)
     * to sending exceeds {@link #SLOW_MS}, a timing breakdown is logged.
     */
    public void open(@NotNull Player player) {
        // Taken before CanvasClicks.shown, so the build figure below also covers that call.
        long shownAt = System.nanoTime();
        CanvasClicks.shown(player, canvas);
        Dialog dialog = build(player);
        long builtAt = System.nanoTime();
        player.showDialog(dialog);
        long sentAt = System.nanoTime();
        // remove consumes the click time, so a later open() with no click in between is timed from
        // its own call. Example: click at 0 ms, sent at 450 ms gives totalMs 450, which is over
        // 300 and is logged.
        Long clickedAt = CanvasClicks.CLICKED.remove(player.getUniqueId());
        // Integer division truncates, so 300.9 ms becomes 300 and is not logged.
        long totalMs = (sentAt - (clickedAt != null ? clickedAt : shownAt)) / 1_000_000L;
        if (totalMs > SLOW_MS) {
            Plugin plugin = CanvasClicks.owner();
            // Without an owning plugin there is no logger, so slow opens pass silently.
            if (plugin != null) {
                // This figure is 0 when there was no recorded click, because both ends are then
                // shownAt.
                long openMs = (shownAt - (clickedAt != null ? clickedAt : shownAt)) / 1_000_000L;
                long buildMs = (builtAt - shownAt) / 1_000_000L;
                long showMs = (sentAt - builtAt) / 1_000_000L;
                plugin.getLogger().info(String.format(
                        "Slow canvas screen for %s: %d ms (click to open %d ms, build %d ms, send %d ms)",
                        player.getName(), totalMs, openMs, buildMs, showMs));
            }
        }
    }

    /**
     * Called on every open, so each dialog gets fresh single-use callbacks bound to this player.
     */
    private Dialog build(Player player) {
        // Each action can be used once and expires after 30 minutes.
        ClickCallback.Options options = ClickCallback.Options.builder()
                .uses(1)
                .lifetime(Duration.ofMinutes(30))
                .build();
        // One scale drives both the rendered image and the body width, keeping them consistent.
        int scale = CanvasScale.get(player);
        List<DialogBody> body = List.of(
                DialogBody.plainMessage(canvas.build(scale), canvas.bodyWidth(scale)));

        // pause(false) and afterAction NONE leave the dialog up after an action; the action itself
        // decides whether to close it or open another screen.
        DialogBase base = DialogBase.builder(title)
                .canCloseWithEscape(escape)
                .pause(false)
                .afterAction(DialogBase.DialogAfterAction.NONE)
                .body(body)
                .inputs(inputs)
                .build();

        ActionButton exit = ActionButton.builder(Palette.mini().deserialize(closeLabel))
                .width(Math.min(200, Math.max(60, canvas.width() / 2)))
                .action(callback(player, (p, view) -> {
                    // Click state is dropped before the custom close handler runs, so a handler
                    // that opens another screen starts clean.
                    CanvasClicks.forget(p);
                    if (onClose != null) {
                        onClose.accept(p, view);
                    } else {
                        p.closeInventory();
                    }
                }, options))
                .build();

        // With no buttons there is nothing for the multi-action grid, so a notice dialog carries
        // only the close button.
        if (buttons.isEmpty()) {
            return Dialog.create(factory -> factory.empty()
                    .base(base)
                    .type(DialogType.notice(exit)));
        }

        List<ActionButton> actions = new ArrayList<>();
        for (Button b : buttons) {
            ActionButton.Builder builder = ActionButton.builder(b.label())
                    .width(b.width())
                    .action(callback(player, b.action(), options));
            if (b.tooltip() != null) {
                builder.tooltip(Palette.mini().deserialize(b.tooltip()));
            }
            actions.add(builder.build());
        }

        // The close button becomes the exit action, which sits apart from the column grid.
        MultiActionType multi = DialogType.multiAction(actions)
                .columns(columns)
                .exitAction(exit)
                .build();
        return Dialog.create(factory -> factory.empty().base(base).type(multi));
    }

    /**
     * Removes the player's dialog and forgets the player's canvas click state.
     *
     * <p>{@code closeDialog} is looked up reflectively; when it is not available, the
     * {@code minecraft:dialog clear} command is dispatched for the player instead.
     */
    public static void closeFor(@NotNull Player player) {
        // Cleared first so the state is gone even if the fallback command is used.
        CanvasClicks.forget(player);
        try {
            // InvocationTargetException is also a ReflectiveOperationException, so an exception
            // thrown inside closeDialog also leads to the command fallback.
            player.getClass().getMethod("closeDialog").invoke(player);
        } catch (ReflectiveOperationException e) {
            // The sender's message handler is empty, so any command feedback is discarded.
            Bukkit.dispatchCommand(Bukkit.createCommandSender(component -> {
            }), "minecraft:dialog clear " + player.getUniqueId());
        }
    }

    private static DialogAction callback(Player player,
                                         BiConsumer<Player, DialogResponseView> action,
                                         ClickCallback.Options options) {
        return DialogAction.customClick((view, audience) -> {
            // Only the player the dialog was built for may trigger its actions.
            if (!(audience instanceof Player p) || !p.getUniqueId().equals(player.getUniqueId())) {
                return;
            }
            // Stamped on the callback's thread before switching to the main thread, so the
            // slow-open timing includes scheduling delay.
            long clickedAt = System.nanoTime();
            CanvasClicks.CLICKED.put(p.getUniqueId(), clickedAt);
            CanvasClicks.onMain(() -> {
                // The player may leave between the click and the main-thread task; the action is
                // then skipped.
                if (p.isOnline()) {
                    action.accept(p, view);
                }
                // An action that opened no screen leaves no click time for a later open().
                CanvasClicks.CLICKED.remove(p.getUniqueId(), clickedAt);
            });
        }, options);
    }
}
