/*
 * What one kit edit is about, supplied by the plug-in that opens the editor: the window's size and
 * title, the items it starts with, an optional cancel slot, the rules for which items may be placed
 * where, and the callbacks for save and discard.
 */
package com.renlaza.speawaysdk.kit;

import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface InventoryKitEditorSession {

    int size(int key);

    String title(int key);

    Map<Integer, ItemStack> initialContents(int key);

    /**
     * The slot that drops a held selection, or null for none.
     */
    Integer cancelSlot(int key);

    boolean allowsItem(ItemStack item, int key);

    boolean allowsPlacement(KitPlacementContext context, int key);

    Consumer<Player> onDiscard(int key);

    Consumer<KitContents> onSave(int key);
}
