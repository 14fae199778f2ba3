/*
 * A small chest menu with a confirm item and a cancel item; clicking either runs its handler with
 * the player who clicked.
 */
package com.renlaza.speawaysdk.gui;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A yes/no chest menu. */
public interface ConfirmMenu {

    void open(Player player);

    ConfirmMenu onConfirm(Consumer<Player> action);

    ConfirmMenu onCancel(Consumer<Player> action);

    ConfirmMenu confirmItem(ItemStack item);

    ConfirmMenu cancelItem(ItemStack item);
}
