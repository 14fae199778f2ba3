/*
 * Satisfies the DialogFactory contract without ever displaying anything: each create method
 * ignores its title and text arguments and hands back one shared singleton per dialog kind. Every
 * builder call returns that same instance and show is empty, so callers can chain body text,
 * handlers and inputs and then call show just as with a working factory, yet no handler is kept or
 * ever run. The instances hold no state, so dialogs from separate calls are the same object and
 * compare equal with ==.
 */
package com.renlaza.speawaysdk.guard;

import com.renlaza.speawaysdk.dialog.ConfirmDialog;
import com.renlaza.speawaysdk.dialog.DialogFactory;
import com.renlaza.speawaysdk.dialog.FormDialog;
import com.renlaza.speawaysdk.dialog.MultiActionDialog;
import com.renlaza.speawaysdk.dialog.NoticeDialog;

import io.papermc.paper.registry.data.dialog.DialogBase;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * No-op dialog factory.
 * Every dialog it creates is a shared instance whose builder methods return itself and whose show does nothing.
 */
final class NoopDialogFactory implements DialogFactory {

    /**
     * Sole instance; the private constructor below stops other code from creating more, so the
     * factory is reached only through this field.
     */
    static final NoopDialogFactory INSTANCE = new NoopDialogFactory();

    private NoopDialogFactory() {
    }

    @Override
    public ConfirmDialog createConfirm(String title, String prompt) {
        // The title and prompt are dropped, and the same instance comes back on every call,
        // whatever arguments are passed.
        return NoopConfirmDialog.INSTANCE;
    }

    @Override
    public MultiActionDialog createMultiAction(String title) {
        return NoopMultiActionDialog.INSTANCE;
    }

    @Override
    public NoticeDialog createNotice(String title, String message) {
        return NoopNoticeDialog.INSTANCE;
    }

    @Override
    public FormDialog createForm(String title) {
        return NoopFormDialog.INSTANCE;
    }

    private static final class NoopConfirmDialog implements ConfirmDialog {
        static final NoopConfirmDialog INSTANCE = new NoopConfirmDialog();
        private NoopConfirmDialog() { }
        @Override public ConfirmDialog body(String text) { return this; }
        /**
         * The action is discarded, so it never runs for any player; onDeny below behaves the same
         * way.
         */
        @Override public ConfirmDialog onConfirm(Consumer<Player> action) { return this; }
        @Override public ConfirmDialog onDeny(Consumer<Player> action) { return this; }
        /**
         * Nothing is sent to the player, and since no action was kept, neither the confirm nor the
         * deny path can ever fire.
         */
        @Override public void show(Player player) { /* no-op */ }
    }

    private static final class NoopMultiActionDialog implements MultiActionDialog {
        static final NoopMultiActionDialog INSTANCE = new NoopMultiActionDialog();
        private NoopMultiActionDialog() { }
        @Override public MultiActionDialog body(String body) { return this; }
        @Override public MultiActionDialog addAction(String label, Consumer<Player> clickHandler) { return this; }
        @Override public void show(Player player) { /* no-op */ }
    }

    private static final class NoopNoticeDialog implements NoticeDialog {
        static final NoopNoticeDialog INSTANCE = new NoopNoticeDialog();
        private NoopNoticeDialog() { }
        @Override public NoticeDialog body(String body) { return this; }
        @Override public void show(Player player) { /* no-op */ }
    }

    private static final class NoopFormDialog implements FormDialog {
        static final NoopFormDialog INSTANCE = new NoopFormDialog();
        private NoopFormDialog() { }
        @Override public FormDialog textInput(String id, String label, String initial) { return this; }
        @Override public FormDialog booleanInput(String id, String label, boolean initial) { return this; }
        @Override public FormDialog numberInput(String id, String label, double initial) { return this; }
        /**
         * Every input is accepted without checks, so a min greater than max or a zero step
         * raises no error here.
         */
        @Override public FormDialog numberInput(String id, String label, double initial, double min, double max, float step) { return this; }
        @Override public FormDialog selectInput(String id, String label, List<String> options) { return this; }
        @Override public FormDialog sliderInput(String id, String label, double initial, double min, double max) { return this; }
        /**
         * The submit handler is not kept, so no map of form values is ever built or handed to a
         * caller.
         */
        @Override public FormDialog onSubmit(BiConsumer<Player, Map<String, Object>> handler) { return this; }
        @Override public FormDialog confirmationActions(String yesText, String noText) { return this; }
        @Override public FormDialog onCancel(Consumer<Player> handler) { return this; }
        @Override public FormDialog canCloseWithEscape(boolean canClose) { return this; }
        @Override public FormDialog afterAction(DialogBase.DialogAfterAction action) { return this; }
        @Override public void show(Player player) { /* no-op */ }
    }
}
