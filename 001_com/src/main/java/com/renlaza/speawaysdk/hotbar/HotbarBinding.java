/*
 * One hotbar slot's binding: the item put there, the clicks that fire it and the handler run for
 * the clicking player.
 */
package com.renlaza.speawaysdk.hotbar;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public record HotbarBinding(int slot, ItemStack item, HotbarActionType actionType, Consumer<Player> handler) {
}
