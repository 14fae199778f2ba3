/*
 * Creates the SDK's dialogs. create gives the Paper implementation for a consumer plug-in: forms
 * need the plug-in to run their handlers on the main thread and to route configuration-phase
 * clicks; the other kinds need nothing from it.
 */
package com.renlaza.speawaysdk.dialog;

import com.renlaza.speawaysdk.dialog.impl.PaperConfirmDialog;
import com.renlaza.speawaysdk.dialog.impl.PaperFormDialog;
import com.renlaza.speawaysdk.dialog.impl.PaperMultiActionDialog;
import com.renlaza.speawaysdk.dialog.impl.PaperNoticeDialog;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Makes confirm, multi-action, notice and form dialogs. */
public interface DialogFactory {

    ConfirmDialog createConfirm(String title, String prompt);

    MultiActionDialog createMultiAction(String title);

    NoticeDialog createNotice(String title, String message);

    FormDialog createForm(String title);

    /** The Paper dialogs, owned by {@code plugin}. */
    static DialogFactory create(Logger logger, Plugin plugin) {
        return new DialogFactory() {
            @Override
            public ConfirmDialog createConfirm(String title, String prompt) {
                return new PaperConfirmDialog(title).body(prompt);
            }

            @Override
            public MultiActionDialog createMultiAction(String title) {
                return new PaperMultiActionDialog(title);
            }

            @Override
            public NoticeDialog createNotice(String title, String message) {
                return new PaperNoticeDialog(title).body(message);
            }

            @Override
            public FormDialog createForm(String title) {
                return new PaperFormDialog(title, plugin);
            }
        };
    }
}
