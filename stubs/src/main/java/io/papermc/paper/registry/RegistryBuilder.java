// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry;

/** Builds a registry value. */
public interface RegistryBuilder<T> {
}
