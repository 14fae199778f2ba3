/*
 * A chest menu whose added items flow over pages of pageSize slots; slots set with slot stay on
 * every page, and the previous/next page slots flip pages.
 */
package com.renlaza.speawaysdk.gui;

import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** A {@link Menu} with pages of items. */
public interface PaginatedMenu extends Menu {

    PaginatedMenu addItem(ItemStack item, Consumer<InventoryClickEvent> action);

    PaginatedMenu nextPageSlot(int slot, ItemStack item);

    PaginatedMenu previousPageSlot(int slot, ItemStack item);

    PaginatedMenu pageSize(int size);

    /** Replaces the item of a slot of the page on screen. */
    void updatePageItem(int slot, ItemStack item, Consumer<InventoryClickEvent> action);

    /** The slots that hold page items on the page on screen. */
    Set<Integer> currentPageSlots();

    void refreshPage();

    boolean hasNextPage();

    boolean hasPreviousPage();

    PaginatedMenu goToNextPage();

    PaginatedMenu goToPreviousPage();

    /** Runs after every page flip. */
    PaginatedMenu onPageChange(Runnable action);

    PaginatedMenu updateTitle(String title);
}
