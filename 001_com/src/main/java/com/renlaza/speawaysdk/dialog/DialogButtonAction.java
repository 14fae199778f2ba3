/*
 * Names what a dialog button does when pressed, as a sealed interface with one record per kind.
 * Static kinds carry the command, URL, text or target dialog that the client acts on; Callback
 * carries server-side code run for the clicking player; RawCustomClick sends a keyed custom click;
 * None does nothing beyond the dialog's after-action. Renderers switch over exactly these records.
 */
package com.renlaza.speawaysdk.dialog;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** The action of a dialog button. */
public sealed interface DialogButtonAction permits DialogButtonAction.RunCommand, DialogButtonAction.SuggestCommand,
        DialogButtonAction.OpenUrl, DialogButtonAction.CopyToClipboard, DialogButtonAction.CommandTemplate,
        DialogButtonAction.ShowDialog, DialogButtonAction.RawCustomClick, DialogButtonAction.Callback,
        DialogButtonAction.None {

    record RunCommand(String command) implements DialogButtonAction { }

    record SuggestCommand(String command) implements DialogButtonAction { }

    record OpenUrl(String url) implements DialogButtonAction { }

    record CopyToClipboard(String text) implements DialogButtonAction { }

    /** A command with {@code $(key)} placeholders filled from the dialog's inputs. */
    record CommandTemplate(String template) implements DialogButtonAction { }

    record ShowDialog(DialogLike target) implements DialogButtonAction { }

    record RawCustomClick(Key key, @Nullable BinaryTagHolder additions) implements DialogButtonAction { }

    record Callback(Consumer<Player> action) implements DialogButtonAction { }

    record None() implements DialogButtonAction { }
}
