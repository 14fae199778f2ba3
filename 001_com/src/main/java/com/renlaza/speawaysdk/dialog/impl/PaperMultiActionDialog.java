/*
 * Collects a body and labelled actions, then builds a new Paper dialog on every show: one button
 * per action, in the order added, in two columns, each bound to the player it is shown to. One
 * instance can be shown to several players.
 */
package com.renlaza.speawaysdk.dialog.impl;

import com.renlaza.speawaysdk.dialog.DialogContent;
import com.renlaza.speawaysdk.dialog.MultiActionDialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** Paper implementation of {@link MultiActionDialog}. */
public final class PaperMultiActionDialog implements MultiActionDialog {

    private static final DialogBase.DialogAfterAction AFTER = DialogBase.DialogAfterAction.CLOSE;

    private record Action(String label, Consumer<Player> handler) {
    }

    private final String title;
    private List<DialogContent> body = List.of();
    private final List<Action> actions = new ArrayList<>();

    public PaperMultiActionDialog(String title) {
        this.title = title;
    }

    @Override
    public MultiActionDialog body(String miniMessage) {
        this.body = List.of(DialogContent.text(miniMessage));
        return this;
    }

    @Override
    public MultiActionDialog addAction(String label, Consumer<Player> handler) {
        actions.add(new Action(label, handler));
        return this;
    }

    @Override
    public void show(Player player) {
        if (!player.isOnline()) {
            return;
        }
        var options = DialogRendering.clickOptions(AFTER);
        List<ActionButton> buttons = actions.stream()
                .map(a -> DialogRendering.callbackButton(player, a.label(), null, null, a.handler(), options))
                .toList();
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogRendering.base(title, null, body, true, false, AFTER))
                .type(DialogType.multiAction(buttons, null, 2))));
    }
}
