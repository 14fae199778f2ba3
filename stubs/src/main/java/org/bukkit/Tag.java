// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

/** A named set of materials. */
public interface Tag<T extends Keyed> extends Keyed {
    /**
     * These tags hold only materials of this stub's enum, picked by name ending when the class
     * loads; Bukkit takes its tags from the server's game data.
     */
    Tag<Material> BUTTONS = MaterialTag.of("buttons", m -> m.name().endsWith("_BUTTON"));
    Tag<Material> DOORS = MaterialTag.of("doors", m -> m.name().endsWith("_DOOR") && !m.name().endsWith("TRAPDOOR"));
    Tag<Material> TRAPDOORS = MaterialTag.of("trapdoors", m -> m.name().endsWith("_TRAPDOOR"));
    Tag<Material> FENCE_GATES = MaterialTag.of("fence_gates", m -> m.name().endsWith("_FENCE_GATE"));
    Tag<Material> BANNERS = MaterialTag.of("banners", m -> m.name().endsWith("_BANNER"));

    boolean isTagged(T item);

    Set<T> getValues();

    /** A material tag made from a name rule over the stand-in's materials. */
    final class MaterialTag implements Tag<Material> {
        private final NamespacedKey key;
        private final Set<Material> values;

        private MaterialTag(NamespacedKey key, Set<Material> values) {
            this.key = key;
            this.values = values;
        }

        static MaterialTag of(String name, java.util.function.Predicate<Material> rule) {
            EnumSet<Material> set = EnumSet.noneOf(Material.class);
            for (Material m : Material.values()) {
                if (rule.test(m)) set.add(m);
            }
            return new MaterialTag(NamespacedKey.minecraft(name), java.util.Collections.unmodifiableSet(set));
        }

        @Override public NamespacedKey getKey() { return key; }
        @Override public boolean isTagged(Material item) { return values.contains(item); }
        @Override public Set<Material> getValues() { return values; }
    }
}
