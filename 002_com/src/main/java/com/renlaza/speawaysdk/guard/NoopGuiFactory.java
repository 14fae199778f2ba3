/*
 * Provides GuiFactory results that accept configuration but never open an inventory. Plain and
 * paged menus both come from NoopMenu.INSTANCE, which must therefore implement both Menu and
 * PaginatedMenu, and confirm menus come from the stateless singleton below. Titles, sizes and page
 * sizes are ignored, so invalid values raise nothing here.
 */
package com.renlaza.speawaysdk.guard;

import com.renlaza.speawaysdk.gui.ConfirmMenu;
import com.renlaza.speawaysdk.gui.GuiFactory;
import com.renlaza.speawaysdk.gui.Menu;
import com.renlaza.speawaysdk.gui.PaginatedMenu;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * No-op GUI factory whose menus are shared instances that do nothing.
 */
final class NoopGuiFactory implements GuiFactory {

    static final NoopGuiFactory INSTANCE = new NoopGuiFactory();

    private NoopGuiFactory() {
    }

    @Override
    public Menu createMenu(String title, int rows) {
        return NoopMenu.INSTANCE;
    }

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
        private NoopConfirmMenu() { }
        /**
         * Opening does nothing, and the handlers and items passed to the methods below are
         * discarded, so neither confirm nor cancel ever fires.
         */
        @Override public void open(Player player) { /* no-op */ }
        @Override public ConfirmMenu onConfirm(Consumer<Player> handler) { return this; }
        @Override public ConfirmMenu onCancel(Consumer<Player> handler) { return this; }
        @Override public ConfirmMenu confirmItem(ItemStack itemStack) { return this; }
        @Override public ConfirmMenu cancelItem(ItemStack itemStack) { return this; }
    }
}
