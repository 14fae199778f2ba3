/*
 * Immutable island settings made of open and pvp flags plus permission overrides. A permission
 * missing from the map falls back to its own default role. The compact constructor copies the map
 * into an EnumMap behind an unmodifiable view, and the with methods always return new instances.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Experimental
public record IslandSettings(
        boolean open,
        boolean pvp,
        @NotNull Map<IslandPermission, IslandRole> permissions
) {

    public IslandSettings {
        EnumMap<IslandPermission, IslandRole> copy = new EnumMap<>(IslandPermission.class);
        // Copying keeps later changes to the caller's map out of the record. A null map makes
        // putAll throw here.
        copy.putAll(permissions);
        permissions = Collections.unmodifiableMap(copy);
    }

    public static IslandSettings defaults() {
        return new IslandSettings(true, false, Map.of());
    }

    public @NotNull IslandRole requiredRole(@NotNull IslandPermission permission) {
        return permissions.getOrDefault(permission, permission.defaultRole());
    }

    public boolean allows(@NotNull IslandPermission permission, @NotNull IslandRole actorRole) {
        // The actor's role is compared with the override, or with the permission's default when
        // there is no override.
        return actorRole.atLeast(requiredRole(permission));
    }

    public IslandSettings withOpen(boolean value) {
        return new IslandSettings(value, pvp, permissions);
    }

    public IslandSettings withPvp(boolean value) {
        return new IslandSettings(open, value, permissions);
    }

    public IslandSettings withPermission(@NotNull IslandPermission permission, @NotNull IslandRole role) {
        // Management permissions cannot be assigned to a role that is not a member.
        if (permission.isManagement() && !role.isMember()) {
            throw new IllegalArgumentException(permission + " needs at least MEMBER");
        }
        EnumMap<IslandPermission, IslandRole> updated = new EnumMap<>(IslandPermission.class);
        updated.putAll(permissions);
        // Assigning the default role removes the override rather than storing it, so the map holds
        // only non-default entries.
        if (role == permission.defaultRole()) {
            updated.remove(permission);
        } else {
            updated.put(permission, role);
        }
        return new IslandSettings(open, pvp, updated);
    }

    /**
     * Returns the unmodifiable view built in the constructor, so callers cannot alter the settings
     * through it.
     */
    @Override
    public @NotNull Map<IslandPermission, IslandRole> permissions() {
        return permissions;
    }
}
