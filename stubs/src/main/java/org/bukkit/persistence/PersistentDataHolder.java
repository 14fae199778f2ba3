// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.persistence;

/** Something that carries plug-in data. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
