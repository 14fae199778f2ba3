/*
 * Builds a Paper dialog listing selectable entries and renders it per viewer, since every button
 * closes over that viewer. With drillDown off and at least one entry, each entry becomes a direct
 * multi-action button that runs its onSelect handler. Otherwise each entry becomes its own notice
 * sub-dialog with a select button, gathered into a dialog list. Both layouts share the exit button
 * and base built through DialogRendering, and the click options derived from afterAction.
 */
package com.renlaza.speawaysdk.dialog.impl;

import com.renlaza.speawaysdk.dialog.DialogContent;
import com.renlaza.speawaysdk.dialog.ListDialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogListType;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.set.RegistrySet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PaperListDialog implements ListDialog {

    private final String title;
    private List<DialogContent> body = List.of();
    /**
     * Insertion order here becomes button and sub-dialog order.
     */
    private final List<Entry> entries = new ArrayList<>();

    private String externalTitle;
    private String exitLabel = "Back";
    private Consumer<Player> exitAction = p -> {};
    /**
     * columns() clamps to at least 1, so passing 0 or a negative value gives one column.
     */
    private int columns = 2;
    /**
     * Null leaves width to the defaults of the list or button builder.
     */
    private Integer entryWidth;
    private boolean canCloseWithEscape = true;
    private boolean drillDown = false;
    private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;

    public PaperListDialog(String title) {
        this.title = title;
    }

    @Override public ListDialog body(String text) { return body(DialogContent.text(text)); }
    @Override public ListDialog body(DialogContent... parts) { this.body = List.of(parts); return this; }

    @Override public ListDialog entry(String key, String label, Consumer<Player> onSelect) {
        return entry(key, label, null, onSelect);
    }

    @Override public ListDialog entry(String key, String label, String tooltip, Consumer<Player> onSelect) {
        // The label doubles as the external title, and the tooltip is also the sub-dialog's body.
        entries.add(new Entry(label, label, tooltip == null ? List.of() : List.of(DialogContent.text(tooltip)), tooltip, "Select", onSelect));
        return this;
    }

    @Override public ListDialog entry(String key, ItemStack icon, String label, String tooltip,
                                      Consumer<Player> onSelect) {
        // The item entry's tooltip is both its item hover text and its direct-button tooltip.
        entries.add(new Entry(label, label, List.of(tooltip == null ? DialogContent.item(icon) : DialogContent.item(icon, tooltip)), tooltip, "Select", onSelect));
        return this;
    }

    @Override public ListDialog drillDown(boolean value) { this.drillDown = value; return this; }
    @Override public ListDialog exitLabel(String label) { this.exitLabel = label; return this; }
    @Override public ListDialog onExit(Consumer<Player> handler) { this.exitAction = handler; return this; }
    @Override public ListDialog columns(int columns) { this.columns = Math.max(1, columns); return this; }
    @Override public ListDialog entryWidth(int width) { this.entryWidth = width; return this; }
    @Override public ListDialog canCloseWithEscape(boolean value) { this.canCloseWithEscape = value; return this; }
    @Override public ListDialog afterAction(DialogBase.DialogAfterAction action) { this.afterAction = action; return this; }
    @Override public ListDialog externalTitle(String text) { this.externalTitle = text; return this; }

    @Override
    public void show(Player viewer) {
        if (!viewer.isOnline()) return;
        viewer.showDialog(build(viewer));
    }

    @Override
    public Dialog asTarget(Player viewer) {
        return build(viewer);
    }

    private Dialog build(Player viewer) {
        // Derived once and shared by every button in this build.
        ClickCallback.Options opts = DialogRendering.clickOptions(afterAction);
        // Direct-tile list: one button per entry instead of a drill-down indirection.
        if (!drillDown && !entries.isEmpty()) {
            return buildDirect(viewer, opts);
        }
        // Also reached with drillDown off but no entries, giving a list that offers only the exit
        // button.
        List<Dialog> drillDownEntries = entries.stream()
                .map(entry -> entry.build(viewer, opts)).toList();
        ActionButton exit = DialogRendering.callbackButton(viewer, exitLabel, null, null, exitAction, opts);
        // Pause is always false for list dialogs.
        DialogBase base = DialogRendering.base(title, externalTitle, body,
                canCloseWithEscape, false, afterAction);

        return Dialog.create(factory -> {
            DialogListType.Builder type = DialogType.dialogList(
                            RegistrySet.valueSet(RegistryKey.DIALOG, drillDownEntries))
                    .exitAction(exit)
                    .columns(columns);
            if (entryWidth != null) type.buttonWidth(entryWidth);
            factory.empty().base(base).type(type.build());
        });
    }

    private Dialog buildDirect(Player viewer, ClickCallback.Options opts) {
        // Direct buttons are labelled with externalTitle, not selectLabel, and blank tooltips
        // become null so no empty hover is shown.
        List<ActionButton> buttons = entries.stream()
                .map(e -> DialogRendering.callbackButton(viewer, e.externalTitle(),
                        e.tooltip() == null || e.tooltip().isBlank() ? null : e.tooltip(), entryWidth, e.onSelect(), opts))
                .toList();
        ActionButton exit = DialogRendering.callbackButton(viewer, exitLabel, null, null, exitAction, opts);
        DialogBase base = DialogRendering.base(title, externalTitle, body,
                canCloseWithEscape, false, afterAction);
        return Dialog.create(factory -> factory.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(columns).exitAction(exit).build()));
    }

    /**
     * One list entry; its build produces the sub-dialog used in drill-down layout.
     */
    private record Entry(String title,
                         String externalTitle,
                         List<DialogContent> body,
                         String tooltip,
                         String selectLabel,
                         Consumer<Player> onSelect) {
        Dialog build(Player viewer, ClickCallback.Options opts) {
            ActionButton select = DialogRendering.callbackButton(viewer, selectLabel, null, null, onSelect, opts);
            // Sub-dialogs always allow Escape and close after action, whatever the outer list is
            // set to.
            DialogBase base = DialogRendering.base(title, externalTitle, body,
                    true, false, DialogBase.DialogAfterAction.CLOSE);
            return Dialog.create(factory -> factory.empty()
                    .base(base)
                    .type(DialogType.notice(select)));
        }
    }
}
