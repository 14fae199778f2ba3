/*
 * Supplies dialogs that accept every builder call and never show anything. Each create method
 * ignores its arguments and returns one shared, stateless instance of the matching dialog type.
 * That instance's setters return itself, so fluent chains run to the end, and its show method
 * returns without reading the player. No callback is ever stored, so consumers passed to
 * onConfirm, onDeny, addAction, onSubmit or onCancel are never invoked. The instances hold no
 * fields, so sharing one across all callers carries no per-dialog state.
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
 * The private constructor makes INSTANCE the only factory object. Every dialog it hands out is
 * likewise a single shared object.
 */
final class NoopDialogFactory implements DialogFactory {

    static final NoopDialogFactory INSTANCE = new NoopDialogFactory();

    private NoopDialogFactory() {
    }

    @Override
    public ConfirmDialog createConfirm(String title, String prompt) {
        // Title and prompt are discarded. Two separate calls return the identical object, so
        // comparing them with == gives true, and a setting made on one result is not kept on the
        // other.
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

    /**
     * Each setter returns this without reading its argument, so a null body or action is accepted
     * and causes no error.
     */
    private static final class NoopConfirmDialog implements ConfirmDialog {

        static final NoopConfirmDialog INSTANCE = new NoopConfirmDialog();

        private NoopConfirmDialog() {
        }

        @Override public ConfirmDialog body(String bodyText) {
            return this;
        }

        @Override public ConfirmDialog onConfirm(Consumer<Player> action) {
            return this;
        }

        @Override public ConfirmDialog onDeny(Consumer<Player> action) {
            return this;
        }

        /**
         * No dialog is built or sent, and the player is never read, so passing null here also
         * returns normally.
         */
        @Override
        public void show(Player player) {
        }
    }

    private static final class NoopMultiActionDialog implements MultiActionDialog {

        static final NoopMultiActionDialog INSTANCE = new NoopMultiActionDialog();

        private NoopMultiActionDialog() {
        }

        @Override public MultiActionDialog body(String bodyText) {
            return this;
        }

        @Override public MultiActionDialog addAction(String label, Consumer<Player> action) {
            return this;
        }

        @Override
        public void show(Player player) {
        }
    }

    private static final class NoopNoticeDialog implements NoticeDialog {

        static final NoopNoticeDialog INSTANCE = new NoopNoticeDialog();

        private NoopNoticeDialog() {
        }

        @Override public NoticeDialog body(String bodyText) {
            return this;
        }

        @Override
        public void show(Player player) {
        }
    }

    /**
     * The form accepts inputs and actions but keeps none of them, so an onSubmit handler never
     * receives a map of values.
     */
    private static final class NoopFormDialog implements FormDialog {

        static final NoopFormDialog INSTANCE = new NoopFormDialog();

        private NoopFormDialog() {
        }

        @Override public FormDialog textInput(String key, String label, String initial) {
            return this;
        }

        @Override public FormDialog booleanInput(String key, String label, boolean initial) {
            return this;
        }

        @Override public FormDialog numberInput(String key, String label, double initial) {
            return this;
        }

        /**
         * This overload ignores its range and step like the rest. A min above max or a zero step
         * raises nothing.
         */
        @Override public FormDialog numberInput(String key, String label, double initial, double min, double max, float step) {
            return this;
        }

        @Override public FormDialog selectInput(String key, String label, List<String> options) {
            return this;
        }

        @Override public FormDialog sliderInput(String key, String label, double initial, double min, double max) {
            return this;
        }

        @Override public FormDialog onSubmit(BiConsumer<Player, Map<String, Object>> action) {
            return this;
        }

        @Override public FormDialog confirmationActions(String yesLabel, String noLabel) {
            return this;
        }

        @Override public FormDialog onCancel(Consumer<Player> action) {
            return this;
        }

        @Override public FormDialog canCloseWithEscape(boolean allow) {
            return this;
        }

        @Override public FormDialog afterAction(DialogBase.DialogAfterAction afterAction) {
            return this;
        }

        @Override
        public void show(Player player) {
        }
    }
}
