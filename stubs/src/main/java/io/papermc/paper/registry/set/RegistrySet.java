// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.set;

import io.papermc.paper.registry.RegistryKey;
import java.util.ArrayList;
import java.util.List;

/** A set of values of one registry. */
public interface RegistrySet<T> {
    RegistryKey<T> registryKey();
    int size();

    /** A set holding the values themselves (unregistered ones included). */
    static <T> RegistryValueSet<T> valueSet(RegistryKey<T> registryKey, Iterable<? extends T> values) {
        List<T> copy = new ArrayList<>();
        for (T v : values) copy.add(v);
        List<T> frozen = List.copyOf(copy);
        return new RegistryValueSet<>() {
            @Override public RegistryKey<T> registryKey() { return registryKey; }
            @Override public int size() { return frozen.size(); }
            @Override public List<T> values() { return frozen; }
        };
    }
}
