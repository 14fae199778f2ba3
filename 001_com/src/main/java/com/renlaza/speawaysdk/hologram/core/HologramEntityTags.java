/*
 * Reads and writes the tags that mark an entity as a hologram display: the hologram id and, for a
 * display shown to one viewer only, that viewer's UUID. Both are strings in the entity's persistent
 * data, under keys of the plugin that booted the platform.
 */
package com.renlaza.speawaysdk.hologram.core;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HologramEntityTags {

    private final NamespacedKey idKey;
    private final NamespacedKey ownerKey;

    public HologramEntityTags(@NotNull Plugin plugin) {
        this.idKey = new NamespacedKey(plugin, "hologram_id");
        this.ownerKey = new NamespacedKey(plugin, "hologram_owner");
    }

    public void write(@NotNull Entity entity, @NotNull String hologramId, @Nullable UUID owner) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        data.set(idKey, PersistentDataType.STRING, hologramId);
        if (owner != null) {
            data.set(ownerKey, PersistentDataType.STRING, owner.toString());
        }
    }

    public Optional<String> readHologramId(@NotNull Entity entity) {
        return Optional.ofNullable(entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING));
    }

    public @Nullable UUID readOwnerUuid(@NotNull Entity entity) {
        String owner = entity.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (owner == null) {
            return null;
        }
        // A value that is not a UUID counts as no owner.
        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
