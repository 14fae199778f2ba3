/*
 * Builds GUI menus that never open. createMenu and createPaged both return the shared NoopMenu.
 * createConfirm returns a nested confirm menu whose setters return itself and whose open does
 * nothing, so its confirm and cancel actions never fire.
 */
package com.renlaza.speawaysdk.guard;

import com.renlaza.speawaysdk.gui.ConfirmMenu;
import com.renlaza.speawaysdk.gui.GuiFactory;
import com.renlaza.speawaysdk.gui.Menu;
import com.renlaza.speawaysdk.gui.PaginatedMenu;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class NoopGuiFactory implements GuiFactory {

    static final NoopGuiFactory INSTANCE = new NoopGuiFactory();

    private NoopGuiFactory() {
    }

    @Override
    public Menu createMenu(String title, int rows) {
        return NoopMenu.INSTANCE;
    }

    /**
     * The rows argument is ignored. The same NoopMenu serves here because it implements both Menu
     * and PaginatedMenu.
     */
    @Override
    public PaginatedMenu createPaged(String title, int rows) {
        return NoopMenu.INSTANCE;
    }

    @Override
    public ConfirmMenu createConfirm(String title) {
        return NoopConfirmMenu.INSTANCE;
    }

    private static final class NoopConfirmMenu implements ConfirmMenu {

        static final NoopConfirmMenu INSTANCE = new NoopConfirmMenu();

        private NoopConfirmMenu() {
        }

        @Override public void open(Player player) { }
        @Override public ConfirmMenu onConfirm(Consumer<Player> action) { return this; }
        @Override public ConfirmMenu onCancel(Consumer<Player> action) { return this; }
        @Override public ConfirmMenu confirmItem(ItemStack item) { return this; }
        @Override public ConfirmMenu cancelItem(ItemStack item) { return this; }
    }
}
