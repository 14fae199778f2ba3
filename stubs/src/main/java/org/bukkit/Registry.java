// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.bukkit.potion.PotionEffectType;

/** Keyed values of one kind, looked up by key. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<PotionEffectType> POTION_EFFECT_TYPE = new SimpleRegistry<>(PotionEffectType::values);

    /** The value with that key, or null. */
    T get(NamespacedKey key);

    Stream<T> stream();

    /** A registry over a fixed set of values (stand-in). */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Supplier<Collection<T>> values;

        SimpleRegistry(Supplier<Collection<T>> values) {
            this.values = values;
        }

        @Override
        public T get(NamespacedKey key) {
            for (T value : values.get()) {
                if (value.getKey().equals(key)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public Stream<T> stream() {
            return values.get().stream();
        }

        @Override
        public Iterator<T> iterator() {
            return values.get().iterator();
        }
    }
}
