// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of potion effect. */
public final class PotionEffectType implements Keyed {
    /**
     * Only the types made below are known: ids the game has but this stub lacks, such as
     * minecraft:unluck or minecraft:bad_omen, give null from getByKey and getByName and are absent
     * from values(), unlike Bukkit's registry.
     */
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = make("speed", "SPEED");
    public static final PotionEffectType SLOWNESS = make("slowness", "SLOW");
    public static final PotionEffectType HASTE = make("haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = make("mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType STRENGTH = make("strength", "INCREASE_DAMAGE");
    public static final PotionEffectType INSTANT_HEALTH = make("instant_health", "HEAL");
    public static final PotionEffectType INSTANT_DAMAGE = make("instant_damage", "HARM");
    public static final PotionEffectType JUMP_BOOST = make("jump_boost", "JUMP");
    public static final PotionEffectType NAUSEA = make("nausea", "CONFUSION");
    public static final PotionEffectType REGENERATION = make("regeneration", null);
    public static final PotionEffectType RESISTANCE = make("resistance", "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = make("fire_resistance", null);
    public static final PotionEffectType WATER_BREATHING = make("water_breathing", null);
    public static final PotionEffectType INVISIBILITY = make("invisibility", null);
    public static final PotionEffectType BLINDNESS = make("blindness", null);
    public static final PotionEffectType NIGHT_VISION = make("night_vision", null);
    public static final PotionEffectType HUNGER = make("hunger", null);
    public static final PotionEffectType WEAKNESS = make("weakness", null);
    public static final PotionEffectType POISON = make("poison", null);
    public static final PotionEffectType WITHER = make("wither", null);
    public static final PotionEffectType HEALTH_BOOST = make("health_boost", null);
    public static final PotionEffectType ABSORPTION = make("absorption", null);
    public static final PotionEffectType SATURATION = make("saturation", null);
    public static final PotionEffectType GLOWING = make("glowing", null);
    public static final PotionEffectType LEVITATION = make("levitation", null);
    public static final PotionEffectType LUCK = make("luck", null);
    public static final PotionEffectType SLOW_FALLING = make("slow_falling", null);
    public static final PotionEffectType DARKNESS = make("darkness", null);

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType make(String key, String legacyName) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(key));
        BY_NAME.put(key.toUpperCase(Locale.ROOT), type);
        if (legacyName != null) BY_NAME.put(legacyName, type);
        return type;
    }

    @Override public NamespacedKey getKey() { return key; }
    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }

    public PotionEffect createEffect(int duration, int amplifier) {
        return new PotionEffect(this, duration, amplifier);
    }

    /** By name, modern or legacy, any case; null when unknown. */
    @Deprecated
    public static PotionEffectType getByName(String name) {
        // A null name gives null here; Bukkit rejects it with IllegalArgumentException.
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        for (PotionEffectType t : BY_NAME.values()) {
            if (t.key.equals(key)) return t;
        }
        return null;
    }

    public static Collection<PotionEffectType> values() {
        return new ArrayList<>(new java.util.LinkedHashSet<>(BY_NAME.values()));
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
