/*
 * Drives chest menus built by TriumphGuiFactory on a PaperServer with one joined player. A plain
 * three-row menu, a two-row paginated menu and a confirm menu are opened in turn. Slot, page and
 * close handlers all append to ran, so later assertions index into its accumulated history. Menu
 * building and opening run inside server.run, while clicks go through alex.click and are checked
 * against the open view.
 */
package com.renlaza.speawaysdk.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlaza.speawaysdk.gui.impl.TriumphGuiFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/**
 * Triumph GUI registers its listeners once per JVM, with the first server that opens a menu: all
 * chest-menu checks share this one test.
 */
class TriumphGuiFactoryTest {
    /**
     * Empty plugin class loaded as MenuUser so the server has an enabled plugin when the menus
     * open.
     */
    public static final class Consumer extends JavaPlugin { }

    @TempDir
    Path dir;
    PaperServer server;
    /**
     * Never cleared, so every assertion on it includes the entries of the earlier menus.
     */
    final List<String> ran = new ArrayList<>();

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Sets the amount so each paginated item can be identified later through getAmount.
     */
    static ItemStack stack(Material m, int amount) {
        ItemStack s = new ItemStack(m);
        s.setAmount(amount);
        return s;
    }

    @Test
    void menusRunSlotHandlersKeepTheirItemsFlipPagesAndConfirm() {
        server = PaperServer.start(dir);
        server.enable(server.loadPlugin(new PluginDescriptionFile("MenuUser", "1", Consumer.class.getName()), Consumer.class.getClassLoader()));
        PaperPlayer alex = server.join("Alex");
        GuiFactory gui = new TriumphGuiFactory();

        // Three rows give the 27 slots checked below.
        Menu menu = gui.createMenu("<red>Main", 3);
        server.run(() -> menu.fill(new ItemStack(Material.GRAY_STAINED_GLASS_PANE))
                .slot(13, new ItemStack(Material.DIAMOND), e -> ran.add("diamond " + e.getSlot()))
                .onClose(e -> ran.add("closed"))
                .open(alex));
        Inventory top = alex.openView().getTopInventory();
        assertEquals(27, top.getSize());
        // The <red> tag is rendered as the legacy section-sign colour code in the view title.
        assertEquals("§cMain", alex.openView().getTitle());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top.getItem(0).getType());
        // The click is cancelled, so the diamond stays in slot 13 while its handler still runs.
        assertTrue(alex.click(13, ClickType.LEFT).isCancelled());
        assertEquals(Material.DIAMOND, top.getItem(13).getType());
        menu.close();
        // The ticks let the close go through before checking that no view is open and that onClose
        // ran.
        server.tick(3);
        assertNull(alex.openView());
        assertEquals(List.of("diamond 13", "closed"), ran);

        PaginatedMenu paged = gui.createPaged("Pages", 2);
        server.run(() -> {
            // Two rows give 18 slots: pageSize 9 fills slots 0-8, the arrows sit in slots 9 and
            // 17, and slot 13 holds a static barrier.
            paged.pageSize(9).previousPageSlot(9, new ItemStack(Material.ARROW)).nextPageSlot(17, new ItemStack(Material.ARROW))
                    .onPageChange(() -> ran.add("page"))
                    .slot(13, new ItemStack(Material.BARRIER), e -> { });
            // Twelve items with amounts 1 to 12: page 1 holds 1-9 and page 2 holds 10-12.
            for (int i = 1; i <= 12; i++) {
                int n = i;
                paged.addItem(stack(Material.STONE, n), e -> ran.add("item " + n));
            }
            paged.open(alex);
        });
        assertTrue(paged.hasNextPage());
        assertFalse(paged.hasPreviousPage());
        // Slot 8 on page 1 holds the ninth item.
        assertEquals(9, alex.openView().getTopInventory().getItem(8).getAmount());
        alex.click(17, ClickType.LEFT);
        top = alex.openView().getTopInventory();
        assertEquals(10, top.getItem(0).getAmount());
        // Page 2 has only three items, so slot 3 is empty while the static barrier is still in
        // slot 13.
        assertNull(top.getItem(3));
        assertEquals(Material.BARRIER, top.getItem(13).getType());
        assertFalse(paged.hasNextPage());
        alex.click(1, ClickType.LEFT);
        // onPageChange logged page once, and slot 1 on page 2 is item 11.
        assertEquals(List.of("diamond 13", "closed", "page", "item 11"), ran.stream().toList());
        // Only the page on screen is updated: page 2 holds items in slots 0-2, page 1's item 6 stays in slot 5.
        assertEquals(Set.of(0, 1, 2), paged.currentPageSlots());
        server.run(() -> paged.updatePageItem(5, new ItemStack(Material.GOLD_INGOT), e -> { }));
        server.run(() -> paged.updatePageItem(2, new ItemStack(Material.EMERALD), e -> { }));
        assertNull(top.getItem(5));
        assertEquals(Material.EMERALD, top.getItem(2).getType());
        // Back on page 1, slot 5 still holds item 6: the gold-ingot update went to no visible
        // slot.
        alex.click(9, ClickType.LEFT);
        assertEquals(6, alex.openView().getTopInventory().getItem(5).getAmount());

        ConfirmMenu confirm = gui.createConfirm("Sure?").onConfirm(p -> ran.add("yes " + p.getName()))
                .onCancel(p -> ran.add("no " + p.getName()));
        server.run(() -> confirm.open(alex));
        top = alex.openView().getTopInventory();
        int yes = -1;
        int no = -1;
        // The confirm buttons are found by material, lime for yes and red for no, rather than by
        // fixed slots.
        for (int i = 0; i < top.getSize(); i++) {
            if (top.getItem(i) == null) continue;
            if (top.getItem(i).getType() == Material.LIME_CONCRETE) yes = i;
            if (top.getItem(i).getType() == Material.RED_CONCRETE) no = i;
        }
        alex.click(no, ClickType.LEFT);
        alex.click(yes, ClickType.LEFT);
        // ran held four entries at the check above and gains one more before the confirm presses,
        // so the no and yes answers land at indices 5 and 6 in press order.
        assertEquals(List.of("no Alex", "yes Alex"), ran.subList(5, 7));
    }
}
