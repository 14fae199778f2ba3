// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

/** A thing with a namespaced key. */
public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default net.kyori.adventure.key.Key key() {
        return getKey();
    }
}
