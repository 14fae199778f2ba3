/*
 * Checks SimpleHotbarProfileManager through a KitConsumer started for each test. A Profile record
 * binds items and handlers to hotbar slots, apply writes those items into the player's inventory,
 * and interact events decide whether a binding runs. kit.handled records, for each interact event,
 * whether handleInteract dealt with it. click also asserts that a handled event had its item use
 * denied. Handlers append the player name and material to ran, so tests can see which bindings
 * fired.
 */
package com.renlaza.speawaysdk.hotbar;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.kit.KitConsumer;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/** Hotbar profiles through SimpleHotbarProfileManager, its handleInteract called from the consumer's own interact listener. */
class HotbarProfileTest {
    record Profile(List<HotbarBinding> bindings, Set<Integer> available) implements HotbarProfile {
        /**
         * Returns the first binding whose slot matches, or null for an unbound slot.
         */
        @Override public HotbarBinding bindingAt(int slot) {
            return bindings.stream().filter(b -> b.slot() == slot).findFirst().orElse(null);
        }
        /**
         * Ignores the player and checks only the fixed set of slots.
         */
        @Override public boolean isSlotAvailable(Player player, int slot) { return available.contains(slot); }
    }

    @TempDir Path dir;
    PaperServer server;
    KitConsumer kit;
    PaperPlayer p;
    final List<String> ran = new CopyOnWriteArrayList<>();

    HotbarBinding bind(int slot, Material m, HotbarActionType type) {
        // Every handler logs the player name and the bound material, for example Steve COMPASS.
        return new HotbarBinding(slot, new ItemStack(m), type, pl -> ran.add(pl.getName() + " " + m));
    }

    /** Slot 0 compass on right click, 1 clock on left click, 2 barrier (not available), 3 emerald on any click. */
    Profile profile() {
        // Slot 2 is bound but missing from the available set, and slot 4 is available but unbound.
        return new Profile(List.of(bind(0, Material.COMPASS, HotbarActionType.RIGHT_CLICK), bind(1, Material.CLOCK, HotbarActionType.LEFT_CLICK),
                bind(2, Material.BARRIER, HotbarActionType.ANY_CLICK), bind(3, Material.EMERALD, HotbarActionType.ANY_CLICK)), Set.of(0, 1, 3, 4));
    }

    @BeforeEach
    void start() {
        // KitConsumer.start starts the server, so it is fetched with PaperServer.current instead
        // of being started here.
        kit = KitConsumer.start(dir);
        server = PaperServer.current();
        p = server.join("Steve");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    PlayerInventory inv() {
        return p.getInventory();
    }

    /** Clicks with the held slot; true when handleInteract handled it (and then cancelled the event). */
    boolean click(int held, Action action) {
        server.run(() -> inv().setHeldItemSlot(held));
        // Cleared so that index 0 belongs to this click's main-hand event.
        kit.handled.clear();
        List<PlayerInteractEvent> events = p.interact(action, null, null);
        // A handled event must have item use denied, and an unhandled one must not.
        assertEquals(kit.handled.get(0), events.get(0).useItemInHand() == Event.Result.DENY);
        return kit.handled.get(0);
    }

    @Test
    void applySetsAvailableBindingsOnly() {
        inv().setItem(2, new ItemStack(Material.BREAD));
        // Bread placed in slot 2 first shows that apply leaves an unavailable slot alone.
        kit.hotbar.apply(p); // no profile: nothing
        assertNull(inv().getItem(0));
        kit.hotbar.setProfile(p.getUniqueId(), profile());
        kit.hotbar.apply(p);
        assertEquals(Material.COMPASS, inv().getItem(0).getType());
        assertEquals(Material.CLOCK, inv().getItem(1).getType());
        assertEquals(Material.BREAD, inv().getItem(2).getType());
        assertEquals(Material.EMERALD, inv().getItem(3).getType());
        assertTrue(kit.hotbar.getProfile(p.getUniqueId()).isPresent());
        kit.hotbar.clearProfile(p.getUniqueId());
        assertTrue(kit.hotbar.getProfile(p.getUniqueId()).isEmpty());
        // Once the profile is cleared, the compass still in slot 0 no longer answers a right
        // click.
        assertFalse(click(0, Action.RIGHT_CLICK_AIR));
    }

    @Test
    void rightClickRunsTheHandlerOnceAndCancels() {
        kit.hotbar.setProfile(p.getUniqueId(), profile());
        kit.hotbar.apply(p);
        // interact yields one event per hand: main hand first, off hand second.
        List<PlayerInteractEvent> events = p.interact(Action.RIGHT_CLICK_AIR, null, null);
        assertEquals(List.of("Steve COMPASS"), ran);
        assertEquals(Event.Result.DENY, events.get(0).useItemInHand());
        assertEquals(Event.Result.DEFAULT, events.get(1).useItemInHand(), "the off-hand event is not handled");
        assertEquals(List.of(true, false), kit.handled);
    }

    @Test
    void actionSlotAndItemRules() {
        kit.hotbar.setProfile(p.getUniqueId(), profile());
        kit.hotbar.apply(p);
        // The compass answers only right clicks and the clock only left clicks, on air or on a
        // block.
        assertFalse(click(0, Action.LEFT_CLICK_AIR));
        assertTrue(click(1, Action.LEFT_CLICK_BLOCK));
        assertFalse(click(1, Action.RIGHT_CLICK_BLOCK));
        assertTrue(click(3, Action.RIGHT_CLICK_BLOCK));
        assertTrue(click(3, Action.LEFT_CLICK_AIR));
        // The emerald answers left and right clicks but not PHYSICAL.
        assertFalse(click(3, Action.PHYSICAL));
        inv().setItem(2, new ItemStack(Material.BARRIER));
        // Holding the bound barrier is not enough while slot 2 is unavailable.
        assertFalse(click(2, Action.RIGHT_CLICK_AIR), "slot not available");
        inv().setItem(4, new ItemStack(Material.COMPASS));
        assertFalse(click(4, Action.RIGHT_CLICK_AIR), "slot not bound");
        ItemStack renamed = new ItemStack(Material.COMPASS);
        ItemMeta meta = renamed.getItemMeta();
        // A display name makes the held compass differ from the bound one, so it is not matched.
        meta.setDisplayName("Other");
        renamed.setItemMeta(meta);
        inv().setItem(0, renamed);
        assertFalse(click(0, Action.RIGHT_CLICK_AIR), "not the bound item");
        inv().setItem(0, null);
        assertFalse(click(0, Action.RIGHT_CLICK_AIR), "empty hand");
        // Only three handlers ran: the clock once and the emerald twice.
        assertEquals(List.of("Steve CLOCK", "Steve EMERALD", "Steve EMERALD"), ran);
    }
}
