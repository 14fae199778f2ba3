/*
 * Creates chest menus: a plain menu of fixed slots, a paged menu whose items flow over pages, and a
 * two-button confirm menu. Titles are MiniMessage.
 */
package com.renlaza.speawaysdk.gui;

/** Makes the SDK's chest menus. */
public interface GuiFactory {

    Menu createMenu(String title, int rows);

    PaginatedMenu createPaged(String title, int rows);

    ConfirmMenu createConfirm(String title);
}
