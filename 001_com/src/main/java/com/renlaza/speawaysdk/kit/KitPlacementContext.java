/*
 * One placement the kit editor asks the session about: the editing player, the target slot and the
 * item that would go there.
 */
package com.renlaza.speawaysdk.kit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public record KitPlacementContext(Player player, int slot, ItemStack item) {

    // The int argument is not used.
    public KitPlacementContext(Player player, int slot, ItemStack item, int key) {
        this(player, slot, item);
    }
}
