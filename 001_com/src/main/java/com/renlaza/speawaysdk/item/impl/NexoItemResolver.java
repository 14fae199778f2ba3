/*
 * Reaches Nexo's classes by name through the Nexo plugin's own class loader, so the SDK needs no
 * compile-time dependency on Nexo and finds its classes even where its own loader cannot.
 */
package com.renlaza.speawaysdk.item.impl;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Reflective access to Nexo.
 */
public final class NexoItemResolver {

    private NexoItemResolver() {
    }

    /** Whether a plugin named Nexo is loaded and enabled. */
    public static boolean isNexoAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("Nexo");
    }

    /** The item Nexo builds for that id ({@code NexoItems.itemFromId(id).build()}); empty when unknown. */
    public static Optional<ItemStack> resolve(String id) {
        try {
            Class<?> items = nexoClass("com.nexomc.nexo.api.NexoItems").orElse(null);
            if (items == null) {
                return Optional.empty();
            }
            Object builder = items.getMethod("itemFromId", String.class).invoke(null, id);
            if (builder == null) {
                return Optional.empty();
            }
            return Optional.ofNullable((ItemStack) builder.getClass().getMethod("build").invoke(builder));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** The Nexo id of the item ({@code NexoItems.idFromItem}); empty when it is no Nexo item. */
    public static Optional<String> idFromItem(ItemStack stack) {
        try {
            Class<?> items = nexoClass("com.nexomc.nexo.api.NexoItems").orElse(null);
            if (items == null) {
                return Optional.empty();
            }
            return Optional.ofNullable((String) items.getMethod("idFromItem", ItemStack.class).invoke(null, stack));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * The Nexo class of that name, loaded through Nexo's class loader; empty when Nexo is not
     * loaded or has no such class.
     */
    public static Optional<Class<?>> nexoClass(String fqcn) {
        Plugin nexo = Bukkit.getPluginManager().getPlugin("Nexo");
        if (nexo == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(Class.forName(fqcn, true, nexo.getClass().getClassLoader()));
        } catch (ClassNotFoundException | LinkageError e) {
            return Optional.empty();
        }
    }
}
