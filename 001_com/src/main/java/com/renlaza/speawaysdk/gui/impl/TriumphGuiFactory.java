/*
 * Builds the SDK's chest menus on Triumph GUI. Titles are MiniMessage, parsed with the palette's
 * parser. Every menu disables all interactions, so clicks never move an item and only run the
 * slot's handler. Paged menus flip pages from their previous/next slots, which stay on every page
 * like the other fixed slots. A confirm menu is a three-row chest with the confirm item at slot 11
 * and the cancel item at slot 15. Triumph registers its listeners for the plug-in that provides
 * its classes, which is the SDK that shades it.
 */
package com.renlaza.speawaysdk.gui.impl;

import com.renlaza.speawaysdk.gui.ConfirmMenu;
import com.renlaza.speawaysdk.gui.GuiFactory;
import com.renlaza.speawaysdk.gui.Menu;
import com.renlaza.speawaysdk.gui.PaginatedMenu;
import com.renlaza.speawaysdk.lang.Palette;

import dev.triumphteam.gui.guis.BaseGui;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;
import dev.triumphteam.gui.guis.PaginatedGui;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/** Chest menus on Triumph GUI. */
public final class TriumphGuiFactory implements GuiFactory {

    @Override
    public Menu createMenu(String title, int rows) {
        return new TriumphMenu<>(Gui.gui().title(Palette.mini().deserialize(title)).rows(rows)
                .disableAllInteractions().create());
    }

    @Override
    public PaginatedMenu createPaged(String title, int rows) {
        return new TriumphPaginatedMenu(Gui.paginated().title(Palette.mini().deserialize(title)).rows(rows)
                .disableAllInteractions().create());
    }

    @Override
    public ConfirmMenu createConfirm(String title) {
        return new TriumphConfirmMenu(Gui.gui().title(Palette.mini().deserialize(title)).rows(3)
                .disableAllInteractions().create());
    }

    private static GuiItem item(ItemStack item, Consumer<InventoryClickEvent> action) {
        return new GuiItem(item, action::accept);
    }

    private static class TriumphMenu<G extends BaseGui> implements Menu {

        final G gui;

        TriumphMenu(G gui) {
            this.gui = gui;
        }

        @Override
        public void open(Player player) {
            gui.open(player);
        }

        @Override
        public void close() {
            // Triumph closes each viewer a moment later, on the main thread.
            for (HumanEntity viewer : new ArrayList<>(gui.getInventory().getViewers())) {
                gui.close(viewer);
            }
        }

        @Override
        public Menu slot(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
            gui.setItem(slot, item(item, action));
            return this;
        }

        @Override
        public Menu fill(ItemStack item) {
            // Fills only the slots still empty; a later slot call replaces the filler there.
            gui.getFiller().fill(new GuiItem(item));
            return this;
        }

        @Override
        public Menu onClose(Consumer<InventoryCloseEvent> action) {
            gui.setCloseGuiAction(action::accept);
            return this;
        }
    }

    private static final class TriumphPaginatedMenu extends TriumphMenu<PaginatedGui> implements PaginatedMenu {

        private Runnable onPageChange = () -> { };

        TriumphPaginatedMenu(PaginatedGui gui) {
            super(gui);
        }

        @Override
        public PaginatedMenu addItem(ItemStack item, Consumer<InventoryClickEvent> action) {
            gui.addItem(item(item, action));
            return this;
        }

        @Override
        public PaginatedMenu nextPageSlot(int slot, ItemStack item) {
            gui.setItem(slot, item(item, e -> goToNextPage()));
            return this;
        }

        @Override
        public PaginatedMenu previousPageSlot(int slot, ItemStack item) {
            gui.setItem(slot, item(item, e -> goToPreviousPage()));
            return this;
        }

        @Override
        public PaginatedMenu pageSize(int size) {
            gui.setPageSize(size);
            return this;
        }

        @Override
        public void updatePageItem(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
            if (currentPageSlots().contains(slot)) {
                gui.updatePageItem(slot, item(item, action));
            }
        }

        @Override
        public Set<Integer> currentPageSlots() {
            // Triumph keeps the slots of an earlier, longer page in its page map; only those that
            // show their page item are on screen.
            return gui.getCurrentPageItems().entrySet().stream()
                    .filter(e -> e.getValue().getItemStack().equals(gui.getInventory().getItem(e.getKey())))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toUnmodifiableSet());
        }

        @Override
        public void refreshPage() {
            gui.update();
        }

        @Override
        public boolean hasNextPage() {
            return gui.getCurrentPageNum() < gui.getPagesNum();
        }

        @Override
        public boolean hasPreviousPage() {
            return gui.getCurrentPageNum() > 1;
        }

        @Override
        public PaginatedMenu goToNextPage() {
            // next and previous answer false at the last and first page, which stay on screen.
            if (gui.next()) {
                onPageChange.run();
            }
            return this;
        }

        @Override
        public PaginatedMenu goToPreviousPage() {
            if (gui.previous()) {
                onPageChange.run();
            }
            return this;
        }

        @Override
        public PaginatedMenu onPageChange(Runnable action) {
            this.onPageChange = action;
            return this;
        }

        @Override
        public PaginatedMenu updateTitle(String title) {
            gui.updateTitle(LegacyComponentSerializer.legacySection().serialize(Palette.mini().deserialize(title)));
            return this;
        }
    }

    private static final class TriumphConfirmMenu implements ConfirmMenu {

        private static final int CONFIRM_SLOT = 11;
        private static final int CANCEL_SLOT = 15;

        private final Gui gui;
        private Consumer<Player> onConfirm = p -> { };
        private Consumer<Player> onCancel = p -> { };
        private ItemStack confirmItem = new ItemStack(Material.LIME_CONCRETE);
        private ItemStack cancelItem = new ItemStack(Material.RED_CONCRETE);

        TriumphConfirmMenu(Gui gui) {
            this.gui = gui;
        }

        @Override
        public void open(Player player) {
            // The handlers are read at click time, so setters called after open still count.
            gui.setItem(CONFIRM_SLOT, item(confirmItem, e -> onConfirm.accept((Player) e.getWhoClicked())));
            gui.setItem(CANCEL_SLOT, item(cancelItem, e -> onCancel.accept((Player) e.getWhoClicked())));
            gui.open(player);
        }

        @Override public ConfirmMenu onConfirm(Consumer<Player> action) { this.onConfirm = action; return this; }
        @Override public ConfirmMenu onCancel(Consumer<Player> action) { this.onCancel = action; return this; }
        @Override public ConfirmMenu confirmItem(ItemStack item) { this.confirmItem = item; return this; }
        @Override public ConfirmMenu cancelItem(ItemStack item) { this.cancelItem = item; return this; }
    }
}
