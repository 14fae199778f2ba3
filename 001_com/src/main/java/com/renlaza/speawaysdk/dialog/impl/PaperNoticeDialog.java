/*
 * Collects the body of a notice dialog, then builds a new Paper dialog on every show: the body and
 * one OK button that only closes it. One instance can be shown to several players.
 */
package com.renlaza.speawaysdk.dialog.impl;

import com.renlaza.speawaysdk.dialog.DialogContent;
import com.renlaza.speawaysdk.dialog.NoticeDialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import org.bukkit.entity.Player;

/** Paper implementation of {@link NoticeDialog}. */
public final class PaperNoticeDialog implements NoticeDialog {

    private static final DialogBase.DialogAfterAction AFTER = DialogBase.DialogAfterAction.CLOSE;

    private final String title;
    private List<DialogContent> body = List.of();

    public PaperNoticeDialog(String title) {
        this.title = title;
    }

    @Override
    public NoticeDialog body(String miniMessage) {
        this.body = List.of(DialogContent.text(miniMessage));
        return this;
    }

    @Override
    public void show(Player player) {
        if (!player.isOnline()) {
            return;
        }
        // The button has no action: the dialog's CLOSE after-action is all it does.
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogRendering.base(title, null, body, true, false, AFTER))
                .type(DialogType.notice(DialogRendering.button("OK", null, null, null,
                        DialogRendering.clickOptions(AFTER))))));
    }
}
