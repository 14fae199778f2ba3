/*
 * Describes a chainable builder for a dialog that shows a player a list of clickable entries: each
 * setup call returns the builder, and show displays what has been gathered. Only body(String), the
 * three-argument entry and show have no default. The richer entry overloads pass through to the
 * three-argument one and drop the tooltip, id or icon. The other setup defaults return the builder
 * unchanged, and asTarget throws unless overridden.
 */
package com.renlaza.speawaysdk.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Paper clickable-list dialog: a body plus a stack of clickable
 * {@link #entry entries}, including drill-down sub-menus via
 * {@link #drillDown(boolean)}.
 */
public interface ListDialog {

    ListDialog body(String text);

    /**
     * The default ignores the contents and returns this, so chaining still works when an
     * implementation does not override it.
     */
    default ListDialog body(DialogContent... contents) {
        return this;
    }

    /**
     * Adds a clickable entry.
     *
     * @param key    stable identity, independent of the display label
     * @param label  button text
     * @param action run when clicked
     */
    ListDialog entry(String key, String label, Consumer<Player> action);

    /** Adds a clickable entry with a hover {@code tooltip}. */
    default ListDialog entry(String key, String label, String tooltip, Consumer<Player> action) {
        // The default drops the tooltip and keeps only the key, label and action.
        return entry(key, label, action);
    }

    /** Adds a clickable entry with an extra {@code id} and a hover {@code tooltip}. */
    default ListDialog entry(String key, String id, String label, String tooltip, Consumer<Player> action) {
        // The id is dropped first, so the tooltip is also lost unless the four-argument overload
        // is overridden.
        return entry(key, label, tooltip, action);
    }

    /** Adds an entry whose button carries an item-stack icon. */
    default ListDialog entry(String key, ItemStack icon, String label, String tooltip, Consumer<Player> action) {
        // The icon is dropped, and a null label becomes an empty string before the call is
        // delegated.
        return entry(key, label == null ? "" : label, tooltip, action);
    }

    /** Makes entries replace the dialog in place — for drilling down into a sub-menu. */
    default ListDialog drillDown(boolean drillDown) {
        // By default the flag has no effect and entries behave as they would without it.
        return this;
    }

    /**
     * The default ignores the label.
     */
    default ListDialog exitLabel(String label) {
        return this;
    }

    /** Sets the action run when the dialog is dismissed. */
    default ListDialog onExit(Consumer<Player> action) {
        return this;
    }

    /** Arranges entries into a grid of {@code columns} columns. */
    default ListDialog columns(int columns) {
        return this;
    }

    default ListDialog entryWidth(int width) {
        return this;
    }

    default ListDialog canCloseWithEscape(boolean canClose) {
        return this;
    }

    default ListDialog afterAction(DialogBase.DialogAfterAction afterAction) {
        return this;
    }

    default ListDialog externalTitle(String externalTitle) {
        return this;
    }

    /** Shows the accumulated list dialog to {@code player}. */
    void show(Player player);

    /**
     * Assembles this dialog into a renderable target for {@code player} rather
     * than showing it.
     */
    default DialogLike asTarget(Player player) {
        // Implementations that do not override this method make every call throw, so callers
        // cannot embed such a dialog as a target.
        throw new UnsupportedOperationException("Dialog API requires Paper 1.21.7+.");
    }
}
