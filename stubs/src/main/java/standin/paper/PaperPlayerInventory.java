// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 41 slots: 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public final class PaperPlayerInventory extends PaperInventory implements PlayerInventory {
    private final HumanEntity owner;
    /**
     * Only setHeldItemSlot changes this and it starts at 0, so main-hand calls use hotbar slot 0
     * until then; on a real server the client's hotbar selection also moves it.
     */
    private int heldSlot;

    PaperPlayerInventory(PaperServer server, HumanEntity owner) {
        super(server, InventoryType.PLAYER, 41, Component.text("Inventory"), owner, null);
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    private ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(36 + i, i < armor.length ? armor[i] : null);
    }

    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setBoots(ItemStack item) { setItem(36, item); }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    @Override public ItemStack getItem(EquipmentSlot slot) { return orAir(getItem(slotOf(slot))); }
    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    @Override public HumanEntity getHolder() { return owner; }
}
