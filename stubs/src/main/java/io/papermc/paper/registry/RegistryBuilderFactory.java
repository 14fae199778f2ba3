// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.registry;

/** Hands out builders for a registry value. */
public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    /** A builder with nothing set. */
    B empty();
}
