// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.enchantments;

import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment kind. */
public final class Enchantment implements Keyed {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment LURE = new Enchantment("lure", 3);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5);
    public static final Enchantment PROTECTION = new Enchantment("protection", 4);
    public static final Enchantment MENDING = new Enchantment("mending", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }

    @Override public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    public int getStartLevel() { return 1; }

    public static List<Enchantment> values() {
        return List.of(UNBREAKING, LURE, SHARPNESS, EFFICIENCY, PROTECTION, MENDING);
    }

    /**
     * Only the six constants above can be found, so any other key gives null, unlike Bukkit, which
     * looks the key up in the enchantment registry.
     */
    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment e : values()) {
            if (e.key.equals(key)) return e;
        }
        return null;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
