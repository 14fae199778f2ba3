/*
 * Describes a chainable form builder in which only the basic inputs, onSubmit and show must be
 * implemented. Most other setters default to returning this without storing anything, so an
 * implementation that does not override them silently ignores those settings. Richer input
 * overloads fall back to simpler ones and drop their extra arguments. On submit the callback
 * receives the player and a map of values.
 */
package com.renlaza.speawaysdk.dialog;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.registry.data.dialog.DialogBase;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.entity.Player;

/**
 * Builder for configurable Paper dialogs shown to players.
 * Methods return the same dialog so they can be chained.
 */
public interface FormDialog {

    default FormDialog body(DialogContent... content) {
        return this;
    }

    default FormDialog body(String miniMessage) {
        // Wraps the string as text content with no width and goes through body(DialogContent...),
        // so overriding that method covers both overloads.
        return body(DialogContent.text(miniMessage));
    }

    default FormDialog pause(boolean pause) {
        return this;
    }

    default FormDialog externalTitle(String externalTitle) {
        return this;
    }

    default FormDialog field(DialogField... fields) {
        return this;
    }

    FormDialog textInput(String key, String label, String initial);

    default FormDialog textInput(String key, String label, String initial, int maxLength) {
        // The default drops maxLength.
        return textInput(key, label, initial);
    }

    default FormDialog multilineTextInput(String key, String label, String initial, int maxLength, int height, int maxLines) {
        // The default gives a single-line input without height or maxLines. Unless the
        // four-argument form is overridden, maxLength is lost too.
        return textInput(key, label, initial, maxLength);
    }

    FormDialog booleanInput(String key, String label, boolean initial);

    FormDialog numberInput(String key, String label, double initial);

    FormDialog numberInput(String key, String label, double initial, double min, double max, float step);

    default FormDialog numberInput(String key, String label, double initial, double min, double max, float step, String format) {
        // The default drops the format string.
        return numberInput(key, label, initial, min, max, step);
    }

    FormDialog selectInput(String key, String label, List<String> options);

    FormDialog sliderInput(String key, String label, double initial, double min, double max);

    FormDialog onSubmit(BiConsumer<Player, Map<String, Object>> callback);

    default FormDialog confirmationActions(String yesLabel, String noLabel) {
        return this;
    }

    default FormDialog submitLabel(String submitLabel) {
        return this;
    }

    default FormDialog onCancel(Consumer<Player> callback) {
        return this;
    }

    default FormDialog submitAction(DialogButtonAction action) {
        return this;
    }

    default FormDialog canCloseWithEscape(boolean canCloseWithEscape) {
        return this;
    }

    default FormDialog afterAction(DialogBase.DialogAfterAction afterAction) {
        return this;
    }

    void show(Player player);

    default void showDuringConfiguration(PlayerConfigurationConnection connection) {
        // Both defaults throw UnsupportedOperationException, so only implementations that override
        // them can show during configuration or act as a dialog target.
        throw new UnsupportedOperationException("Dialog API requires Paper 1.21.7+.");
    }

    default DialogLike asTarget(Player player) {
        throw new UnsupportedOperationException("Dialog API requires Paper 1.21.7+.");
    }
}
