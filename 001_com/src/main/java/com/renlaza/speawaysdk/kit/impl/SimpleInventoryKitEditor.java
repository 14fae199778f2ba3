/*
 * Runs a chest-style kit editor for each player, where a left click picks an item up and a second
 * left click moves it to another slot. Editor state is kept per player UUID, from open until save,
 * discard or close removes it. While an item is held, its source slot shows a highlighted copy and
 * the real item is kept in the session state. Save writes the held item back, snapshots every
 * non-empty slot and passes them to the session's save callback. Discard and an unplanned close
 * both go to the discard callback.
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
     * Tracks one player's editor. heldItem, heldSourceSlot and heldSourceOriginal are either all
     * set while an item is picked up or all null, because clearHeldStateOnly always resets the
     * three together.
     */
    private static final class SessionState {
        private final InventoryKitEditorSession session;
        private final Inventory inventory;
        private ItemStack heldItem;
        private Integer heldSourceSlot;
        private ItemStack heldSourceOriginal;

        private SessionState(final InventoryKitEditorSession session, final Inventory inventory) {
            this.session = session;
            this.inventory = inventory;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one editor at a time, and calling open
     * again replaces the old state without running any callback.
     */
    private final Map<UUID, SessionState> sessions = new ConcurrentHashMap<>();

    @Override
    public void open(final Player player, final InventoryKitEditorSession session) {
        final Inventory inventory = Bukkit.createInventory(player, session.size(926075557), session.title(1748692554));
        // Entries whose slot falls outside the created inventory are skipped; for example, with a
        // size of 27, keys -1 and 27 are dropped.
        for (final Map.Entry<Integer, ItemStack> entry : session.initialContents(1980163416).entrySet()) {
            if (entry.getKey() < 0 || entry.getKey() >= inventory.getSize()) {
                continue;
            }
            inventory.setItem(entry.getKey(), entry.getValue());
        }
        // The state is stored before the inventory is opened, so the click, drag and close
        // handlers can already find it.
        this.sessions.put(player.getUniqueId(), new SessionState(session, inventory));
        player.openInventory(inventory);
    }

    @Override
    public boolean isEditing(final UUID uniqueId) {
        return this.sessions.containsKey(uniqueId);
    }

    @Override
    public boolean handleClick(final InventoryClickEvent event, final int key) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return false;
        }
        final SessionState state = this.sessions.get(player.getUniqueId());
        if (state == null) {
            return false;
        }
        final Inventory inventory = state.inventory;
        final Inventory top = event.getInventory();
        // Clicks are handled only while this editor's window is the open top inventory; any other
        // window passes through untouched.
        if (!top.equals(inventory)) {
            return false;
        }

        // A click outside the window has no clicked inventory. It drops a held selection and
        // otherwise leaves the event alone.
        if (event.getClickedInventory() == null) {
            if (state.heldItem != null) {
                clearHeld(state);
                event.setCancelled(true);
                return true;
            }
            return false;
        }

        // Clicks in the player's own inventory below the editor are not cancelled or handled,
        // except a shift click or a double click, which would move items into or out of the
        // editor past its checks.
        if (!event.getClickedInventory().equals(inventory)) {
            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
                return true;
            }
            return false;
        }

        event.setCancelled(true);

        // Only plain left clicks edit the kit. Shift, right and number-key clicks are cancelled
        // and then ignored.
        if (event.getClick() != ClickType.LEFT) {
            return true;
        }

        // Clicking the cancel slot drops the selection and restores the original item, but never
        // picks anything up from that slot.
        if (state.session.cancelSlot(1181807982) != null && event.getSlot() == state.session.cancelSlot(1181807982)) {
            if (state.heldItem != null) {
                clearHeld(state);
            }
            return true;
        }

        if (state.heldItem == null) {
            final ItemStack clicked = inventory.getItem(event.getSlot());
            if (clicked == null || clicked.getType() == Material.AIR) {
                return true;
            }
            // Two separate clones are kept: heldItem is the copy that gets placed, and
            // heldSourceOriginal is the copy used to restore the slot if the selection is dropped.
            state.heldItem = clicked.clone();
            state.heldSourceSlot = event.getSlot();
            state.heldSourceOriginal = clicked.clone();
            inventory.setItem(event.getSlot(), toSelectedMarker(clicked));
            return true;
        }

        final ItemStack candidate = state.heldItem.clone();
        // When the item or the placement is rejected, the selection stays active and the marker
        // stays in the source slot, so the player can try another slot.
        if (!state.session.allowsItem(candidate, 1132527442)) {
            return true;
        }

        final KitPlacementContext context = new KitPlacementContext(player, event.getSlot(), candidate, 1068710085);
        if (!state.session.allowsPlacement(context, 495463000)) {
            return true;
        }

        // Clicking the source slot again swaps the marker back for the real item, which ends the
        // selection.
        if (state.heldSourceSlot != null && state.heldSourceSlot == event.getSlot()) {
            inventory.setItem(event.getSlot(), candidate);
            clearHeldStateOnly(state);
            return true;
        }

        // The source slot is emptied and the held item overwrites the target slot, so whatever
        // item was in the target is replaced and not swapped.
        if (state.heldSourceSlot != null) {
            inventory.setItem(state.heldSourceSlot, new ItemStack(Material.AIR));
        }
        inventory.setItem(event.getSlot(), candidate);
        clearHeldStateOnly(state);
        return true;
    }

    @Override
    public boolean handleDrag(final InventoryDragEvent event, final int key) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return false;
        }
        final SessionState state = this.sessions.get(player.getUniqueId());
        if (state == null) {
            return false;
        }
        final Inventory inventory = state.inventory;
        if (!event.getInventory().equals(inventory)) {
            return false;
        }
        // Any drag onto the editor window is cancelled, so items can only move through the click
        // logic.
        event.setCancelled(true);
        return true;
    }

    @Override
    public boolean handleClose(final InventoryCloseEvent event, final int key) {
        if (!(event.getPlayer() instanceof Player player)) {
            return false;
        }
        // Save and discard remove the state first, so the close they cause finds none and does not
        // run the discard callback a second time. Only a close of the editor's own window ends it.
        final SessionState state = this.sessions.get(player.getUniqueId());
        if (state == null || !event.getInventory().equals(state.inventory)) {
            return false;
        }
        this.sessions.remove(player.getUniqueId(), state);
        state.session.onDiscard(804175537).accept(player);
        return true;
    }

    @Override
    public void discard(final Player player, final int key) {
        // Removing the state first means the close event raised by closeInventory below is ignored
        // by handleClose.
        final SessionState state = this.sessions.remove(player.getUniqueId());
        if (state == null) {
            return;
        }
        state.session.onDiscard(804175537).accept(player);
        player.closeInventory();
    }

    @Override
    public void save(final Player player) {
        final SessionState state = this.sessions.remove(player.getUniqueId());
        if (state == null) {
            return;
        }

        // A selection still pending at save time puts the held item back into its source slot in
        // place of the marker, so the marker never reaches the snapshot.
        if (state.heldItem != null) {
            if (state.heldSourceSlot != null) {
                state.inventory.setItem(state.heldSourceSlot, state.heldItem.clone());
            }
        }

        // Air and empty slots are left out, so the map holds only occupied slots, each with a
        // cloned item.
        final Map<Integer, ItemStack> snapshot = new HashMap<>();
        for (int slot = 0; slot < state.inventory.getSize(); slot++) {
            final ItemStack item = state.inventory.getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            snapshot.put(slot, item.clone());
        }
        state.session.onSave(1825207700).accept(new KitContents(snapshot, 1353625080));
        player.closeInventory();
    }

    private static void clearHeld(final SessionState state) {
        if (state.heldSourceSlot != null) {
            if (state.heldSourceOriginal != null) {
                // Put the original item back in place of the selection marker
                state.inventory.setItem(state.heldSourceSlot, state.heldSourceOriginal.clone());
            }
        }
        clearHeldStateOnly(state);
    }

    private static void clearHeldStateOnly(final SessionState state) {
        state.heldItem = null;
        state.heldSourceSlot = null;
        state.heldSourceOriginal = null;
    }

    /**
     * Builds the copy shown in the source slot while an item is held. It adds the formatting-code
     * prefix "[Selected]" to the display name, or to the material name if there is none, and adds
     * a hidden enchantment to make the item glow.
     */
    private static ItemStack toSelectedMarker(final ItemStack original) {
        final ItemStack selected = original.clone();
        final ItemMeta meta = selected.getItemMeta();
        if (meta != null) {
            final String base = meta.hasDisplayName() ? meta.getDisplayName() : selected.getType().name();
            meta.setDisplayName("§e[Selected] §f" + base);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            selected.setItemMeta(meta);
        }
        selected.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);
        return selected;
    }
}
