/*
 * Turns the SDK's dialog descriptions into Paper dialog data. MiniMessage strings are parsed with
 * the palette's MiniMessage instance, content records become body elements, and button actions
 * become Paper dialog actions. base builds the shared dialog frame, and button and callbackButton
 * build buttons. clickOptions decides how often a callback may fire, and every callback-based
 * action here receives those options.
 */
package com.renlaza.speawaysdk.dialog.impl;

import com.renlaza.speawaysdk.dialog.DialogButtonAction;
import com.renlaza.speawaysdk.dialog.DialogContent;
import com.renlaza.speawaysdk.lang.Palette;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Maps {@link DialogContent} and {@link DialogButtonAction} to Paper dialog data. */
final class DialogRendering {

    private DialogRendering() {
    }

    static @NotNull Component text(@NotNull String miniMessage) {
        // Every label, title, tooltip and text body in this class passes through here, so all of
        // them are parsed as MiniMessage with whatever tags the palette's instance understands.
        return Palette.mini().deserialize(miniMessage);
    }

    static @NotNull DialogBase base(
            @NotNull String title,
            @Nullable String externalTitle,
            @NotNull List<DialogContent> content,
            boolean canCloseWithEscape,
            boolean pause,
            @NotNull DialogBase.DialogAfterAction afterAction
    ) {
        DialogBase.Builder builder = DialogBase.builder(text(title))
                .body(body(content))
                .canCloseWithEscape(canCloseWithEscape)
                .pause(pause)
                .afterAction(afterAction);
        // Set only when given; otherwise the builder keeps its own default.
        if (externalTitle != null) {
            builder.externalTitle(text(externalTitle));
        }
        return builder.build();
    }

    static ClickCallback.@NotNull Options clickOptions(@NotNull DialogBase.DialogAfterAction afterAction) {
        // A dialog that closes after a click needs each callback once, so uses is 1. For any other
        // after-action, -1 allows unlimited uses.
        return ClickCallback.Options.builder()
                .uses(afterAction == DialogBase.DialogAfterAction.CLOSE ? 1 : -1)
                .build();
    }

    static @NotNull List<DialogBody> body(@NotNull List<DialogContent> content) {
        // Keeps the input order. toList returns an unmodifiable list.
        return content.stream().map(DialogRendering::bodyElement).toList();
    }

    private static @NotNull DialogBody bodyElement(@NotNull DialogContent content) {
        return switch (content) {
            // A null width picks the overload without a width, leaving the size to Paper's
            // default.
            case DialogContent.Text text -> text.width() == null
                    ? DialogBody.plainMessage(text(text.miniMessage()))
                    : DialogBody.plainMessage(text(text.miniMessage()), text.width());
            // Rich content is used as given, without MiniMessage parsing, and always passes its
            // width.
            case DialogContent.Rich rich -> DialogBody.plainMessage(rich.component(), rich.width());
            case DialogContent.Item item -> {
                var builder = DialogBody.item(item.item())
                        .showDecorations(item.showDecorations())
                        .showTooltip(item.showTooltip());
                // The description is parsed from MiniMessage into a plain message. Width and
                // height are set only when non-null.
                if (item.description() != null) {
                    builder.description(DialogBody.plainMessage(text(item.description())));
                }
                if (item.width() != null) {
                    builder.width(item.width());
                }
                if (item.height() != null) {
                    builder.height(item.height());
                }
                yield builder.build();
            }
        };
    }

    static @NotNull ActionButton button(
            @NotNull String label,
            @Nullable String tooltip,
            @Nullable Integer width,
            @Nullable DialogButtonAction action,
            ClickCallback.@NotNull Options options
    ) {
        ActionButton.Builder builder = ActionButton.builder(text(label));
        if (tooltip != null) {
            builder.tooltip(text(tooltip));
        }
        if (width != null) {
            builder.width(width);
        }
        // A null action leaves the button without any click action.
        if (action != null) {
            builder.action(action(action, options));
        }
        return builder.build();
    }

    static @NotNull ActionButton callbackButton(
            @NotNull Player player,
            @NotNull String label,
            @Nullable String tooltip,
            @Nullable Integer width,
            @NotNull Consumer<Player> callback,
            ClickCallback.@NotNull Options options
    ) {
        ActionButton.Builder builder = ActionButton.builder(text(label));
        if (tooltip != null) {
            builder.tooltip(text(tooltip));
        }
        if (width != null) {
            builder.width(width);
        }
        // Unlike button, the action here is always a callback bound to the given player.
        builder.action(callback(player, callback, options));
        return builder.build();
    }

    static @NotNull DialogAction action(@NotNull DialogButtonAction action, ClickCallback.@NotNull Options options) {
        return switch (action) {
            // Static actions map one to one onto Adventure click events, so options only matter
            // for the Callback and None cases.
            case DialogButtonAction.RunCommand c -> DialogAction.staticAction(ClickEvent.runCommand(c.command()));
            case DialogButtonAction.SuggestCommand c -> DialogAction.staticAction(ClickEvent.suggestCommand(c.command()));
            case DialogButtonAction.OpenUrl u -> DialogAction.staticAction(ClickEvent.openUrl(u.url()));
            case DialogButtonAction.CopyToClipboard c -> DialogAction.staticAction(ClickEvent.copyToClipboard(c.text()));
            case DialogButtonAction.CommandTemplate c -> DialogAction.commandTemplate(c.template());
            case DialogButtonAction.ShowDialog s -> DialogAction.staticAction(ClickEvent.showDialog(s.target()));
            // Sends the given key and additions as a custom click, without a local callback or the
            // options.
            case DialogButtonAction.RawCustomClick c -> DialogAction.customClick(c.key(), c.additions());
            // Runs for any clicking player, while callback() below also compares ids. Audiences
            // that are not players are skipped.
            case DialogButtonAction.Callback c -> DialogAction.customClick((view, audience) -> {
                if (audience instanceof Player player) {
                    c.action().accept(player);
                }
            }, options);
            // Registers an empty callback with the same options, so clicking has no effect beyond
            // the dialog's after-action.
            case DialogButtonAction.None ignored -> DialogAction.customClick((view, audience) -> {
            }, options);
        };
    }

    /** Click action that only runs the callback for the player the dialog was built for. */
    static @NotNull DialogAction callback(
            @NotNull Player player,
            @NotNull Consumer<Player> callback,
            ClickCallback.@NotNull Options options
    ) {
        return DialogAction.customClick((view, audience) -> {
            // Compares UUIDs with the player the dialog was built for. Clicks from anyone else, or
            // from a non-player audience, are dropped silently.
            if (audience instanceof Player audiencePlayer && audiencePlayer.getUniqueId().equals(player.getUniqueId())) {
                callback.accept(audiencePlayer);
            }
        }, options);
    }
}
