/*
 * Collects the settings of a two-button confirm dialog through chained setters, then builds a new
 * Paper dialog on every show or asTarget call. Each setter only stores its value, so call order
 * does not matter and the last call wins. build passes the stored strings and callbacks through
 * DialogRendering and binds both buttons to the player given. Because nothing is tied to one
 * player until build, one instance can be shown to several players.
 */
package com.renlaza.speawaysdk.dialog.impl;

import com.renlaza.speawaysdk.dialog.ConfirmDialog;
import com.renlaza.speawaysdk.dialog.DialogContent;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Paper implementation of {@link ConfirmDialog}. */
public final class PaperConfirmDialog implements ConfirmDialog {

    private final String title;
    private List<DialogContent> body = List.of();
    private String externalTitle;
    /**
     * Defaults use MiniMessage tags, which are resolved by the palette's parser in
     * DialogRendering.
     */
    private String yes = "<good>Yes";
    private String no = "<bad>No";
    private String yesTooltip;
    private String noTooltip;
    /**
     * Width in pixels for both buttons, 100 unless buttonWidth sets it.
     */
    private Integer width = 100;
    private boolean canCloseWithEscape = true;
    private boolean pause;
    /**
     * With CLOSE, each button callback may fire only once. Other after-actions allow repeated
     * clicks.
     */
    private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;
    /**
     * No-op defaults mean a button with no callback set can still be clicked but does nothing.
     */
    private Consumer<Player> yesAction = player -> {};
    private Consumer<Player> noAction = player -> {};

    public PaperConfirmDialog(String title) {
        this.title = title;
    }

    @Override
    public ConfirmDialog body(String miniMessage) {
        return body(DialogContent.text(miniMessage));
    }

    @Override
    public ConfirmDialog body(DialogContent... content) {
        // Replaces any earlier body rather than adding to it. List.of throws NullPointerException
        // for a null element.
        this.body = List.of(content);
        return this;
    }

    @Override
    public ConfirmDialog confirmLabel(String miniMessage) {
        this.yes = miniMessage;
        return this;
    }

    @Override
    public ConfirmDialog denyLabel(String miniMessage) {
        this.no = miniMessage;
        return this;
    }

    @Override
    public ConfirmDialog confirmTooltip(String miniMessage) {
        this.yesTooltip = miniMessage;
        return this;
    }

    @Override
    public ConfirmDialog denyTooltip(String miniMessage) {
        this.noTooltip = miniMessage;
        return this;
    }

    @Override
    public ConfirmDialog buttonWidth(int pixels) {
        this.width = pixels;
        return this;
    }

    @Override
    public ConfirmDialog canCloseWithEscape(boolean canCloseWithEscape) {
        this.canCloseWithEscape = canCloseWithEscape;
        return this;
    }

    @Override
    public ConfirmDialog pause(boolean pause) {
        this.pause = pause;
        return this;
    }

    @Override
    public ConfirmDialog afterAction(DialogBase.DialogAfterAction afterAction) {
        this.afterAction = afterAction;
        return this;
    }

    @Override
    public ConfirmDialog onConfirm(Consumer<Player> callback) {
        this.yesAction = callback;
        return this;
    }

    @Override
    public ConfirmDialog onDeny(Consumer<Player> callback) {
        this.noAction = callback;
        return this;
    }

    @Override
    public ConfirmDialog externalTitle(String miniMessage) {
        this.externalTitle = miniMessage;
        return this;
    }

    @Override
    public void show(Player player) {
        // Offline players are skipped silently.
        if (!player.isOnline()) {
            return;
        }
        player.showDialog(build(player));
    }

    @Override
    public Dialog asTarget(Player player) {
        // Builds a new dialog on each call, bound to this player's callbacks.
        return build(player);
    }

    private @NotNull Dialog build(@NotNull Player player) {
        // Both buttons share one options object, so with CLOSE each callback can fire at most
        // once.
        var options = DialogRendering.clickOptions(afterAction);
        // Both callbacks check the clicking player's UUID against this player, so the built dialog
        // acts only for them.
        ActionButton yesButton = DialogRendering.callbackButton(player, yes, yesTooltip, width, yesAction, options);
        ActionButton noButton = DialogRendering.callbackButton(player, no, noTooltip, width, noAction, options);
        // Buttons are listed no first, then yes, in two columns, which puts deny on the left. The
        // null means no exit button.
        return Dialog.create(factory -> factory.empty()
                .base(DialogRendering.base(title, externalTitle, body, canCloseWithEscape, pause, afterAction))
                .type(DialogType.multiAction(List.of(noButton, yesButton), null, 2))
        );
    }
}
