// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry.set;

import java.util.Iterator;
import java.util.List;

/** A registry set that holds its values. */
public interface RegistryValueSet<T> extends RegistrySet<T>, Iterable<T> {
    List<T> values();

    @Override
    default Iterator<T> iterator() {
        return values().iterator();
    }
}
