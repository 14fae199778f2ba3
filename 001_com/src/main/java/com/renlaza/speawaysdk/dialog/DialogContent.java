/*
 * Models the three kinds of body content a dialog can hold, as a sealed interface with one record
 * per kind and static factories that fill in defaults. Text carries a MiniMessage string with an
 * optional width. Item carries an item stack with display flags and an optional size. Rich carries
 * a ready-built component with a required width. Renderers switch over exactly these three
 * records.
 */
package com.renlaza.speawaysdk.dialog;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Content used by forms, confirmation dialogs, and notice dialogs.
 */
public sealed interface DialogContent permits DialogContent.Text, DialogContent.Item, DialogContent.Rich {

    static @NotNull DialogContent text(@NotNull String miniMessage) {
        // A null width means none is given, so the renderer falls back to the default width.
        return new Text(miniMessage, null);
    }

    static @NotNull DialogContent text(@NotNull String miniMessage, int width) {
        return new Text(miniMessage, width);
    }

    static @NotNull DialogContent item(@NotNull ItemStack item) {
        // Decorations and tooltip default to shown, with no description and no explicit size.
        return new Item(item, null, true, true, null, null);
    }

    static @NotNull DialogContent item(@NotNull ItemStack item, @NotNull String description) {
        return new Item(item, description, true, true, null, null);
    }

    static @NotNull DialogContent item(
            @NotNull ItemStack item,
            @Nullable String description,
            boolean showDecorations,
            boolean showTooltip,
            @Nullable Integer width,
            @Nullable Integer height
    ) {
        return new Item(item, description, showDecorations, showTooltip, width, height);
    }

    /**
     * Unlike text, the component is not parsed as MiniMessage, and a width is always required.
     */
    static @NotNull DialogContent component(@NotNull Component component, int width) {
        return new Rich(component, width);
    }

    /**
     * Width is boxed so that null can mean "not set".
     */
    record Text(@NotNull String miniMessage, @Nullable Integer width) implements DialogContent { }

    record Item(
            @NotNull ItemStack item,
            @Nullable String description,
            boolean showDecorations,
            boolean showTooltip,
            @Nullable Integer width,
            @Nullable Integer height
    ) implements DialogContent { }

    /**
     * Width is a primitive int here, so every Rich entry carries a width.
     */
    record Rich(@NotNull Component component, int width) implements DialogContent { }
}
