/*
 * Describes a chainable two-button dialog that asks a player to confirm or deny. Only the text
 * body, the two handlers and show must be implemented; the other setters default to returning this
 * without storing anything, and asTarget throws unless overridden.
 */
package com.renlaza.speawaysdk.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.entity.Player;

/** A yes/no dialog; each handler receives the player who pressed the button. */
public interface ConfirmDialog {

    ConfirmDialog body(String miniMessage);

    default ConfirmDialog body(DialogContent... content) {
        return this;
    }

    ConfirmDialog onConfirm(Consumer<Player> callback);

    ConfirmDialog onDeny(Consumer<Player> callback);

    default ConfirmDialog confirmLabel(String miniMessage) {
        return this;
    }

    default ConfirmDialog denyLabel(String miniMessage) {
        return this;
    }

    default ConfirmDialog confirmTooltip(String miniMessage) {
        return this;
    }

    default ConfirmDialog denyTooltip(String miniMessage) {
        return this;
    }

    default ConfirmDialog buttonWidth(int pixels) {
        return this;
    }

    default ConfirmDialog canCloseWithEscape(boolean canCloseWithEscape) {
        return this;
    }

    default ConfirmDialog pause(boolean pause) {
        return this;
    }

    default ConfirmDialog afterAction(DialogBase.DialogAfterAction afterAction) {
        return this;
    }

    default ConfirmDialog externalTitle(String miniMessage) {
        return this;
    }

    void show(Player player);

    default DialogLike asTarget(Player player) {
        throw new UnsupportedOperationException("Dialog API requires Paper 1.21.7+.");
    }
}
