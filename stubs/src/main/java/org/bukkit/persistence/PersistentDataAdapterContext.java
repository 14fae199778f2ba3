// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.persistence;

/** Lets a data type make nested containers. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
