// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's meta; copies are deep, equality covers every field. */
public class PaperItemMeta implements ItemMeta {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    int damage;
    private PaperDataContainer data = new PaperDataContainer();

    void copyFrom(PaperItemMeta o) {
        displayName = o.displayName;
        lore = o.lore == null ? null : new ArrayList<>(o.lore);
        customModelData = o.customModelData;
        enchants.clear();
        enchants.putAll(o.enchants);
        flags.clear();
        flags.addAll(o.flags);
        unbreakable = o.unbreakable;
        damage = o.damage;
        data = o.data.copy();
    }

    boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty() && flags.isEmpty()
                && !unbreakable && damage == 0 && data.isEmpty();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    @Override public void setDisplayName(String name) { this.displayName = name == null ? null : LEGACY.deserialize(name); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public List<String> getLore() {
        if (lore == null) return null;
        List<String> out = new ArrayList<>();
        for (Component c : lore) out.add(LEGACY.serialize(c));
        return out;
    }

    @Override
    public void setLore(List<String> lines) {
        if (lines == null) {
            lore = null;
            return;
        }
        lore = new ArrayList<>();
        for (String s : lines) lore.add(LEGACY.deserialize(s));
    }

    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { this.customModelData = data; }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    @Override public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }
    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    @Override public void removeItemFlags(ItemFlag... itemFlags) { List.of(itemFlags).forEach(flags::remove); }
    @Override public Set<ItemFlag> getItemFlags() { return Set.copyOf(flags); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public PaperItemMeta clone() {
        PaperItemMeta copy = newOfSameKind();
        copy.copyFrom(this);
        return copy;
    }

    PaperItemMeta newOfSameKind() {
        return new PaperItemMeta();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PaperItemMeta m) || m.getClass() != getClass()) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
                && flags.equals(m.flags) && unbreakable == m.unbreakable && damage == m.damage && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchants, flags, unbreakable, damage);
    }

    @Override
    public String toString() {
        return "ItemMeta{displayName=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags + "}";
    }

    /** A player head's meta. */
    public static final class Skull extends PaperItemMeta implements SkullMeta {
        private com.destroystokyo.paper.profile.PlayerProfile profile;

        @Override
        void copyFrom(PaperItemMeta o) {
            super.copyFrom(o);
            if (o instanceof Skull s) profile = s.profile;
        }

        @Override
        boolean isEmpty() {
            return super.isEmpty() && profile == null;
        }

        @Override
        PaperItemMeta newOfSameKind() {
            return new Skull();
        }

        @Override public boolean hasOwner() { return profile != null; }

        @Override
        public OfflinePlayer getOwningPlayer() {
            if (profile == null || profile.getId() == null || Bukkit.getServer() == null) return null;
            return Bukkit.getOfflinePlayer(profile.getId());
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            profile = owner == null ? null : new PaperProfile(owner.getUniqueId(), owner.getName());
            return true;
        }

        @Override public String getOwner() { return profile == null ? null : profile.getName(); }

        /**
         * This always returns true; Bukkit returns false and keeps the old owner for a name longer
         * than 16 characters.
         */
        @Override
        public boolean setOwner(String owner) {
            profile = owner == null ? null : new PaperProfile(null, owner);
            return true;
        }

        @Override public org.bukkit.profile.PlayerProfile getOwnerProfile() { return profile; }

        @Override
        public void setOwnerProfile(org.bukkit.profile.PlayerProfile p) {
            if (p == null) {
                profile = null;
                return;
            }
            PaperProfile copy = new PaperProfile(p.getUniqueId(), p.getName());
            copy.setTextures(p.getTextures());
            profile = copy;
        }

        @Override public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() { return profile; }
        @Override public void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile p) { profile = p; }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && o instanceof Skull s && Objects.equals(profile == null ? null : profile.getId(), s.profile == null ? null : s.profile.getId())
                    && Objects.equals(profile == null ? null : profile.getName(), s.profile == null ? null : s.profile.getName());
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
