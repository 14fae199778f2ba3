/*
 * Lets callers keep chaining builder calls and asking about pages when no real menu exists,
 * without null checks. One shared, stateless instance answers every Menu and PaginatedMenu call,
 * so nothing a caller passes in is stored or shown.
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

/**
 * No-op implementation of Menu and PaginatedMenu interfaces.
 *
 * <p>Every call does nothing; builder methods return this instance and
 * queries report an empty, single-page menu.</p>
 */
final class NoopMenu implements Menu, PaginatedMenu {

    /**
     * This is the single shared instance; it has no fields, so using it for many players or
     * threads changes nothing.
     */
    static final NoopMenu INSTANCE = new NoopMenu();

    /**
     * The private constructor keeps INSTANCE the only object of this class.
     */
    private NoopMenu() {}

    // ===== Menu interface methods =====

    @Override public void open(Player player)          { }
    @Override public void close()                      { }
    /**
     * Items and handlers are dropped here, so no click handler passed in is ever invoked.
     */
    @Override
    public Menu slot(int slot, ItemStack item,
                     Consumer<InventoryClickEvent> handler) {
        return this; }
    @Override public Menu fill(ItemStack item)         { return this; }
    @Override public Menu onClose(Consumer<InventoryCloseEvent> handler) { return this; }

    // ===== PaginatedMenu interface methods =====

    @Override
    public PaginatedMenu addItem(ItemStack item,
                                  Consumer<InventoryClickEvent> handler) {
        return this; }

    @Override
    public PaginatedMenu nextPageSlot(int slot, ItemStack button) {
        return this; }

    @Override
    public PaginatedMenu previousPageSlot(int slot, ItemStack button) {
        return this; }

    @Override
    public PaginatedMenu pageSize(int size) { return this; }

    @Override
    public PaginatedMenu updateTitle(String title) { return this; }

    @Override
    public void updatePageItem(int slot, ItemStack item,
                                Consumer<InventoryClickEvent> handler) { // no-op
    }

    /**
     * Set.of() is immutable, so a caller that tries to add to the returned set gets an
     * UnsupportedOperationException.
     */
    @Override
    public Set<Integer> currentPageSlots() { return Set.of(); }

    @Override
    public void refreshPage() { // no-op
    }

    /**
     * Both page checks return false, so a pager loop driven by hasNextPage stops at once and the
     * go-to methods never change anything.
     */
    @Override
    public boolean hasNextPage() { return false; }

    @Override
    public boolean hasPreviousPage() { return false; }

    @Override
    public PaginatedMenu goToNextPage() {
        return this; }

    @Override
    public PaginatedMenu goToPreviousPage() {
        return this; }

    /**
     * The callback is never run, because a page change can never happen.
     */
    @Override
    public PaginatedMenu onPageChange(Runnable callback) {
        return this; }
}
