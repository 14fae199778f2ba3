/*
 * Runs a chest-style kit editor for each player, holding per-player state in a map keyed by UUID.
 * open builds the inventory from the session's size, title and starting slot contents, then
 * records it. Clicks use a pick-then-place move: the first left click on a filled slot keeps a
 * copy of the item and shows a highlighted marker in its place. The second left click moves the
 * kept item to the target slot, or back to its source, once the session approves the item and the
 * placement. save, discard and close each remove the state, so later events for that player are
 * ignored. save passes the filled slots to onSave, while discard and close call onDiscard.
 */
package com.renlaza.speawaysdk.kit.impl;

import com.renlaza.speawaysdk.kit.InventoryKitEditor;
import com.renlaza.speawaysdk.kit.InventoryKitEditorSession;
import com.renlaza.speawaysdk.kit.KitContents;
import com.renlaza.speawaysdk.kit.KitPlacementContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SimpleInventoryKitEditor implements InventoryKitEditor {

    /**
     * Holds one entry per player with an open editor, from open until save, discard or close
     * removes it; isEditing reports only whether an entry is present.
     */
    private final Map<UUID, SessionState> sessions = new ConcurrentHashMap<>();

    @Override
    public void open(Player player, InventoryKitEditorSession session) {
        Inventory inventory = Bukkit.createInventory(player, session.size(379175695), session.title(640304381));
        for (Map.Entry<Integer, ItemStack> entry : session.initialContents(1147362346).entrySet()) {
            // Slots outside 0 to size-1 are skipped, so an entry for slot 54 in a 54-slot
            // inventory is ignored rather than written.
            if (entry.getKey() >= 0 && entry.getKey() < inventory.getSize()) {
                inventory.setItem(entry.getKey(), entry.getValue());
            }
        }
        // The state is stored before the inventory is shown, so it is already in place when click
        // events for that view arrive.
        sessions.put(player.getUniqueId(), new SessionState(session, inventory));
        player.openInventory(inventory);
    }

    @Override
    public boolean isEditing(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, int key) {
        if (!(event.getWhoClicked() instanceof Player player)) return false;
        SessionState state = sessions.get(player.getUniqueId());
        // Returns false, leaving the event alone, when the player has no session or the open
        // view's inventory is not this editor's.
        if (state == null || !event.getInventory().equals(state.inventory)) return false;
        if (event.getClickedInventory() == null) {
            // Clicking outside the window drops the current selection
            if (state.heldItem != null) {
                clearHeld(state);
                event.setCancelled(true);
                return true;
            }
            return false;
        }
        // Clicks in the player's own inventory are neither cancelled nor handled, except a shift
        // click or a double click, which would move items into or out of the editor past its
        // checks.
        if (!event.getClickedInventory().equals(state.inventory)) {
            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
                return true;
            }
            return false;
        }
        event.setCancelled(true);
        // Every click in the editor is cancelled, but only a plain left click changes anything;
        // right, shift and other clicks are absorbed.
        if (event.getClick() != ClickType.LEFT) return true;
        // Clicking the cancel slot drops any selection, restoring the original item, and nothing
        // is ever placed into that slot.
        if (state.session.cancelSlot(1091007256) != null
                && event.getSlot() == state.session.cancelSlot(1091007256)) {
            if (state.heldItem != null) clearHeld(state);
            return true;
        }
        if (state.heldItem == null) {
            ItemStack picked = state.inventory.getItem(event.getSlot());
            if (picked == null) {
                return true;
            }
            if (picked.getType() == Material.AIR) return true;
            // Two copies are kept: heldItem is what gets placed, and heldSourceOriginal restores
            // the slot if the selection is dropped.
            state.heldItem = picked.clone();
            state.heldSourceSlot = event.getSlot();
            state.heldSourceOriginal = picked.clone();
            state.inventory.setItem(event.getSlot(), toSelectedMarker(picked));
            return true;
        }
        ItemStack held = state.heldItem.clone();
        // When the session rejects the item or the placement, the selection stays active and
        // nothing moves, so another target can be tried.
        if (!state.session.allowsItem(held, 167262801)) return true;
        KitPlacementContext placementContext = new KitPlacementContext(player, event
                .getSlot(), held, 2012386633);
        if (!state.session.allowsPlacement(placementContext, 1955286320)) return true;
        // Clicking the source slot again puts the held item back over the marker.
        if (state.heldSourceSlot != null && state.heldSourceSlot == event.getSlot()) {
            state.inventory.setItem(event.getSlot(), held);
            clearHeldStateOnly(state);
            return true;
        }
        // Otherwise the source slot is emptied and the target is overwritten, not swapped: holding
        // a sword from slot 3 and clicking slot 7, which holds an apple, leaves slot 3 empty and
        // slot 7 holding the sword.
        if (state.heldSourceSlot != null) {
            state.inventory.setItem(state.heldSourceSlot, new ItemStack(Material.AIR));
        }
        state.inventory.setItem(event.getSlot(), held);
        clearHeldStateOnly(state);
        return true;
    }

    @Override
    public boolean handleDrag(InventoryDragEvent event, int key) {
        if (!(event.getWhoClicked() instanceof Player player)) return false;
        SessionState state = sessions.get(player.getUniqueId());
        if (state == null) return false;
        if (!event.getInventory().equals(state.inventory)) return false;
        // The check uses the view's inventory rather than the dragged slots, so any drag in an
        // editor view is cancelled, even one covering only the player's own slots.
        event.setCancelled(true);
        return true;
    }

    @Override
    public boolean handleClose(InventoryCloseEvent event, int key) {
        if (!(event.getPlayer() instanceof Player player)) return false;
        // Only a close of the editor's own window ends it; the close of a window it was opened over
        // comes after its state is stored and leaves that state alone.
        SessionState state = sessions.get(player.getUniqueId());
        if (state == null || !event.getInventory().equals(state.inventory)) return false;
        sessions.remove(player.getUniqueId(), state);
        // Closing the window counts as discarding the edit.
        state.session.onDiscard(2022873796).accept(player);
        return true;
    }

    @Override
    public void discard(Player player, int key) {
        // Removing the state before closeInventory means the resulting close event finds no
        // session and does not run onDiscard a second time.
        SessionState state = sessions.remove(player.getUniqueId());
        if (state == null) return;
        state.session.onDiscard(2022873796).accept(player);
        player.closeInventory();
    }

    @Override
    public void save(Player player) {
        // Removing the state first means the close event from closeInventory below finds no
        // session, so onDiscard is not also run after a save.
        SessionState state = sessions.remove(player.getUniqueId());
        if (state == null) return;
        // A pending selection goes back to its source slot so the marker is not saved in its
        // place.
        if (state.heldItem != null && state.heldSourceSlot != null) {
            state.inventory.setItem(state.heldSourceSlot, state.heldItem.clone());
        }
        Map<Integer, ItemStack> saved = new HashMap<>();
        for (int slot = 0; slot < state.inventory.getSize(); slot++) {
            ItemStack item = state.inventory.getItem(slot);
            // The saved map holds only filled slots, keyed by slot index.
            if (item == null || item.getType() == Material.AIR) continue;
            saved.put(slot, item.clone());
        }
        state.session.onSave(2095873078).accept(new KitContents(saved, 1787670217));
        player.closeInventory();
    }

    /**
     * Used when a selection is dropped without a move.
     */
    private static void clearHeld(SessionState state) {
        // Put the original item back in place of the selection marker
        if (state.heldSourceSlot != null && state.heldSourceOriginal != null) {
            state.inventory.setItem(state.heldSourceSlot, state.heldSourceOriginal.clone());
        }
        clearHeldStateOnly(state);
    }

    /**
     * Forgets the selection without touching the inventory; callers use it after they have already
     * written the held item to a slot.
     */
    private static void clearHeldStateOnly(SessionState state) {
        state.heldItem = null;
        state.heldSourceSlot = null;
        state.heldSourceOriginal = null;
    }

    /**
     * Builds the look of a selected slot: a copy whose name gets a yellow "[Selected]" prefix (the
     * type name when there is no display name), plus an enchantment glow with the enchantment list
     * hidden.
     */
    private static ItemStack toSelectedMarker(ItemStack original) {
        ItemStack marker = original.clone();
        ItemMeta im = marker.getItemMeta();
        if (im != null) {
            String base = im.hasDisplayName() ? im.getDisplayName() : marker.getType().name();
            im.setDisplayName("\u00a7e[Selected] \u00a7f" + base);
            im.addItemFlags(new ItemFlag[]{ItemFlag.HIDE_ENCHANTS});
            marker.setItemMeta(im);
        }
        marker.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);
        return marker;
    }

    /**
     * heldItem, heldSourceSlot and heldSourceOriginal are set together when a selection starts and
     * cleared together, so they are either all set or all null.
     */
    private static final class SessionState {
        private final InventoryKitEditorSession session;
        private final Inventory inventory;
        private ItemStack heldItem;
        private Integer heldSourceSlot;
        private ItemStack heldSourceOriginal;

        private SessionState(InventoryKitEditorSession session, Inventory inventory) {
            this.session = session;
            this.inventory = inventory;
        }
    }
}
