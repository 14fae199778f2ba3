/*
 * A single stateless menu that serves as both a plain and a paginated menu. Builder calls return
 * the same instance and store nothing. Open and close do nothing, and the paging queries report no
 * slots and no further pages, so code that walks pages or reads slots finishes at once.
 */
package com.renlaza.speawaysdk.guard;

import com.renlaza.speawaysdk.gui.Menu;
import com.renlaza.speawaysdk.gui.PaginatedMenu;

import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

final class NoopMenu implements Menu, PaginatedMenu {

    static final NoopMenu INSTANCE = new NoopMenu();

    private NoopMenu() {
    }

    @Override public void open(Player player) { }
    @Override public void close() { }

    /**
     * The slot index is not checked, so an out-of-range value raises nothing, and the click action
     * is dropped.
     */
    @Override
    public Menu slot(int slot, ItemStack item, Consumer<InventoryClickEvent> action) { return this; }

    @Override public Menu fill(ItemStack item) { return this; }
    @Override public Menu onClose(Consumer<InventoryCloseEvent> action) { return this; }

    @Override
    public PaginatedMenu addItem(ItemStack item, Consumer<InventoryClickEvent> action) { return this; }

    @Override
    public PaginatedMenu nextPageSlot(int slot, ItemStack item) { return this; }

    @Override
    public PaginatedMenu previousPageSlot(int slot, ItemStack item) { return this; }

    @Override public PaginatedMenu pageSize(int size) { return this; }

    @Override
    public void updatePageItem(int slot, ItemStack item, Consumer<InventoryClickEvent> action) { }

    /**
     * Set.of() returns an immutable set, so a caller that tries to add to the result gets an
     * UnsupportedOperationException.
     */
    @Override public Set<Integer> currentPageSlots() { return Set.of(); }
    @Override public void refreshPage() { }
    /**
     * Both page checks answer false, so a loop that calls goToNextPage while hasNextPage is true
     * stops before its first step.
     */
    @Override public boolean hasNextPage() { return false; }
    @Override public boolean hasPreviousPage() { return false; }
    @Override public PaginatedMenu goToNextPage() { return this; }
    @Override public PaginatedMenu goToPreviousPage() { return this; }
    @Override public PaginatedMenu onPageChange(Runnable action) { return this; }
    @Override public PaginatedMenu updateTitle(String title) { return this; }
}
