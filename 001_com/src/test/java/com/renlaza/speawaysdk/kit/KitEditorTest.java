/*
 * Drives the kit editor through a player's clicks, drags, window closes and quits, checking the
 * top inventory, the cursor and the discard and save callbacks. Each test starts the consumer
 * plug-in in its temp folder and joins Steve. It then opens the editor on the server thread with
 * the anonymous session below, whose callbacks write into discarded and saved. The helpers read
 * the open view's top inventory. Stopping the server after each test keeps one test's players and
 * callbacks out of the next.
 */
package com.renlaza.speawaysdk.kit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/** The kit editor as a consumer plug-in uses it: SimpleInventoryKitEditor with InventoryKitEditorListener registered. */
class KitEditorTest {
    @TempDir Path dir;
    PaperServer server;
    KitConsumer kit;
    PaperPlayer p;
    /**
     * Names of players whose editing was discarded, in call order; the tests compare whole lists,
     * so a second callback for one discard would show up as an extra entry.
     */
    final List<String> discarded = new CopyOnWriteArrayList<>();
    /**
     * Last KitContents passed to onSave; it stays null until a save, which the close, discard and
     * quit test relies on.
     */
    final AtomicReference<KitContents> saved = new AtomicReference<>();
    /**
     * Compared with equals against slot 0 and the saved items, so the display name set by named()
     * must come back unchanged after selection and save.
     */
    static final ItemStack SWORD = named(Material.DIAMOND_SWORD, "Blade");

    static ItemStack named(Material m, String name) {
        ItemStack i = new ItemStack(m);
        ItemMeta meta = i.getItemMeta();
        meta.setDisplayName(name);
        i.setItemMeta(meta);
        return i;
    }

    /** 9 slots: sword at 0, apple at 1 (apples may not be placed), cancel slot 8, no placement on slot 7. */
    final InventoryKitEditorSession session = new InventoryKitEditorSession() {
        @Override public int size(int k) { return 9; }
        @Override public String title(int k) { return "Kit"; }
        // Keys -1 and 9 lie outside the 9 slots; openPickUpMoveAndPutBack expects slots 2 to 8 to
        // be empty, so entries outside 0..8 must not appear in the top inventory.
        @Override public Map<Integer, ItemStack> initialContents(int k) {
            return Map.of(-1, new ItemStack(Material.STONE), 0, SWORD.clone(), 1, new ItemStack(Material.APPLE), 9, new ItemStack(Material.STONE));
        }
        @Override public Integer cancelSlot(int k) { return 8; }
        @Override public boolean allowsItem(ItemStack item, int k) { return item.getType() != Material.APPLE; }
        // Refuses slot 7 for every player, and every slot for any player other than p; the click
        // on slot 7 in the first test relies on this to keep the selection held.
        @Override public boolean allowsPlacement(KitPlacementContext c, int k) { return c.slot() != 7 && c.player() == p; }
        @Override public Consumer<Player> onDiscard(int k) { return pl -> discarded.add(pl.getName()); }
        @Override public Consumer<KitContents> onSave(int k) { return saved::set; }
    };

    @BeforeEach
    void start() {
        kit = KitConsumer.start(dir);
        server = PaperServer.current();
        p = server.join("Steve");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void open() {
        // The tests assert right after open(), so they rely on server.run having run the task by
        // the time it returns.
        server.run(() -> kit.editor.open(p, session));
    }

    Inventory top() {
        return p.openView().getTopInventory();
    }

    ItemStack at(int slot) {
        ItemStack i = top().getItem(slot);
        // Returns null both for an empty slot and for air, so one assertNull covers either form of
        // an empty slot.
        return i == null || i.getType() == Material.AIR ? null : i;
    }

    @Test
    void openPickUpMoveAndPutBack() {
        open();
        assertTrue(kit.editor.isEditing(p.getUniqueId()));
        assertEquals(9, top().getSize());
        assertEquals(SWORD, at(0));
        assertEquals(Material.APPLE, at(1).getType());
        for (int s = 2; s < 9; s++) assertNull(at(s), "slot " + s);

        // The click is cancelled and the cursor stays empty. Selection swaps slot 0 for a marker
        // with the prefixed name, hidden enchantments and Unbreaking 1, instead of picking the
        // item up.
        assertTrue(p.click(0, ClickType.LEFT).isCancelled());
        ItemStack marker = at(0);
        assertEquals("§e[Selected] §fBlade", marker.getItemMeta().getDisplayName());
        assertTrue(marker.getItemMeta().hasItemFlag(ItemFlag.HIDE_ENCHANTS));
        assertEquals(1, marker.getEnchantmentLevel(Enchantment.UNBREAKING));
        assertTrue(p.getItemOnCursor().getType().isAir());

        p.click(7, ClickType.LEFT); // placement refused: still held
        assertNull(at(7));
        assertEquals(marker, at(0));
        p.click(0, ClickType.LEFT); // own slot: put back
        assertEquals(SWORD, at(0));

        p.click(1, ClickType.LEFT); // apples are not allowed anywhere
        p.click(2, ClickType.LEFT);
        assertNull(at(2));
        p.click(8, ClickType.LEFT); // cancel slot restores the apple
        assertEquals(new ItemStack(Material.APPLE), at(1));

        // Selects the sword again, then clicks slot 1, which still holds the apple.
        p.click(0, ClickType.LEFT);
        p.click(1, ClickType.LEFT); // moved: target overwritten, source emptied
        assertNull(at(0));
        assertEquals(SWORD, at(1));
    }

    @Test
    void otherClicksDragsAndOutsideClicksMoveNothing() {
        open();
        // Right clicks, shift clicks and drags on the top inventory are all cancelled, and none of
        // them puts anything on the cursor.
        assertTrue(p.click(0, ClickType.RIGHT).isCancelled());
        assertTrue(p.click(1, ClickType.SHIFT_LEFT).isCancelled());
        assertTrue(p.drag(Map.of(3, new ItemStack(Material.STONE)), null, false).isCancelled());
        assertTrue(p.getItemOnCursor().getType().isAir());
        assertFalse(p.click(9, ClickType.LEFT).isCancelled(), "own inventory untouched");
        assertFalse(p.click(-999, ClickType.LEFT).isCancelled(), "outside without selection");

        p.click(0, ClickType.LEFT);
        // With a selection held, clicking outside the window at -999 is cancelled and ends the
        // selection, and the sword stays in slot 0.
        assertTrue(p.click(-999, ClickType.LEFT).isCancelled());
        assertEquals(SWORD, at(0));
        p.click(4, ClickType.LEFT); // the selection was dropped: nothing to place
        assertNull(at(4));
        assertEquals(SWORD, at(0));
        assertNull(at(2));
        assertNull(at(3));
    }

    @Test
    void shiftAndDoubleClicksInTheOwnInventoryMoveNothingAcross() {
        open();
        p.getInventory().setItem(9, new ItemStack(Material.APPLE));
        assertTrue(p.click(9, ClickType.SHIFT_LEFT).isCancelled(), "apples may not go into the kit");
        // This plain left click is not cancelled, so the apple moves onto the cursor. The
        // assertion below shows that the following double click leaves it there.
        p.click(9, ClickType.LEFT);
        assertTrue(p.click(9, ClickType.DOUBLE_CLICK).isCancelled(), "nor be gathered out of it");
        assertEquals(new ItemStack(Material.APPLE), p.getItemOnCursor());
        // The saved snapshot still holds only the sword and the apple at 0 and 1, so the apple on
        // the cursor does not end up in the kit.
        server.run(() -> kit.editor.save(p));
        assertEquals(Map.of(0, SWORD, 1, new ItemStack(Material.APPLE)), saved.get().items());
    }

    @Test
    void saveReturnsTheHeldItemAndSnapshotsTheSlots() {
        open();
        // The sword is selected, so slot 0 shows the marker when saving; the saved items hold the
        // real sword at 0.
        p.click(0, ClickType.LEFT);
        server.run(() -> kit.editor.save(p));
        assertEquals(Map.of(0, SWORD, 1, new ItemStack(Material.APPLE)), saved.get().items());
        // Saving closes the view and ends editing without counting as a discard.
        assertNull(p.openView());
        assertFalse(kit.editor.isEditing(p.getUniqueId()));
        assertEquals(List.of(), discarded);
    }

    @Test
    void closeDiscardAndQuitEachDiscardOnce() {
        open();
        // Closing the window, calling discard and quitting each add exactly one entry to
        // discarded, and onSave never runs in any of them.
        p.closeWindow();
        assertEquals(List.of("Steve"), discarded);
        assertFalse(kit.editor.isEditing(p.getUniqueId()));

        open();
        server.run(() -> kit.editor.discard(p, 0));
        assertNull(p.openView());
        assertEquals(2, discarded.size());

        open();
        server.quit(p);
        assertEquals(3, discarded.size());
        assertNull(saved.get());
    }

    @Test
    void openedOverAnotherWindowStaysTracked() {
        // An unrelated menu is open first, so the editor opens over it; closing that menu this way
        // must not count as a discard.
        server.run(() -> p.openInventory(Bukkit.createInventory(null, 9, "Menu")));
        open();
        open(); // a second open replaces the first without a callback
        assertTrue(kit.editor.isEditing(p.getUniqueId()));
        assertTrue(p.click(0, ClickType.LEFT).isCancelled());
        assertTrue(p.getItemOnCursor().getType().isAir());
        assertEquals(List.of(), discarded);
        // Only this final close counts as a discard, once, even though the editor was opened
        // twice.
        p.closeWindow();
        assertEquals(List.of("Steve"), discarded);
    }
}
