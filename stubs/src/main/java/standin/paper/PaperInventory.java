// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots of items with a title, a holder and the players viewing it. */
public class PaperInventory implements Inventory {
    protected final PaperServer server;
    private final InventoryType type;
    protected final ItemStack[] items;
    private final Component title;
    InventoryHolder holder;
    private final Location location;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    PaperInventory(PaperServer server, InventoryType type, int size, Component title, InventoryHolder holder, Location location) {
        this.server = server;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
        this.holder = holder;
        this.location = location;
    }

    /** The title given when it was made (what a player sees on the window). */
    public Component title() {
        return title;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override public int getSize() { return items.length; }
    @Override public int getMaxStackSize() { return 99; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return empty(item) ? null : item;
    }

    /** Stores a copy, as Paper does; getItem then hands out the stored stack itself (changes to it show in the slot). */
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                ItemStack existing = items[s];
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < existing.getMaxStackSize()) {
                    int move = Math.min(remaining, existing.getMaxStackSize() - existing.getAmount());
                    existing.setAmount(existing.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                if (empty(items[s])) {
                    ItemStack put = item.clone();
                    int move = Math.min(remaining, item.getMaxStackSize());
                    put.setAmount(move);
                    items[s] = put;
                    remaining -= move;
                }
            }
            if (remaining > 0) {
                ItemStack left = item.clone();
                left.setAmount(remaining);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... toRemove) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toRemove.length; i++) {
            ItemStack item = toRemove[i];
            int remaining = item.getAmount();
            for (int s = 0; s < items.length && remaining > 0; s++) {
                ItemStack existing = items[s];
                if (existing != null && existing.isSimilar(item)) {
                    int take = Math.min(remaining, existing.getAmount());
                    existing.setAmount(existing.getAmount() - take);
                    if (existing.getAmount() <= 0) items[s] = null;
                    remaining -= take;
                }
            }
            if (remaining > 0) {
                ItemStack left = item.clone();
                left.setAmount(remaining);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    protected int storageSize() {
        return items.length;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + storageSize() + " or less");
        }
        for (int i = 0; i < storageSize(); i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public boolean contains(ItemStack item) {
        if (item == null) return false;
        for (ItemStack i : items) if (item.equals(i)) return true;
        return false;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int total = 0;
        for (ItemStack i : items) if (i != null && i.isSimilar(item)) total += i.getAmount();
        return total >= amount;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) return i;
        return -1;
    }

    @Override
    public int first(ItemStack item) {
        for (int i = 0; i < items.length; i++) if (item != null && item.equals(items[i])) return i;
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (empty(items[i])) return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack i : items) if (!empty(i)) return false;
        return true;
    }

    @Override
    public void remove(Material material) {
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) items[i] = null;
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) if (item != null && item.equals(items[i])) items[i] = null;
    }

    @Override public void clear(int index) { items[index] = null; }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Location getLocation() { return location == null ? null : location.clone(); }

    @Override
    public Iterator<ItemStack> iterator() {
        // Iterates a snapshot of the slots, so the iterator cannot write a slot back and its
        // remove throws. Paper's inventory iterator is a list iterator whose set changes the slot.
        return Arrays.asList(getContents()).iterator();
    }

    @Override
    public String toString() {
        return "CraftInventory{type=" + type + ", size=" + items.length + "}";
    }
}
