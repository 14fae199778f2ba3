/*
 * Fired on the main thread when a player acts on an island: the settings give the first answer
 * and listeners may change it with setAllowed.
 */
package com.renlaza.speawaysdk.island.api.event;

import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandPermission;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class IslandProtectionCheckEvent extends Event {

    /**
     * One handler list shared by every instance of this event; Bukkit looks it up through the
     * static getHandlerList, so both methods must return this same object or registered listeners
     * would not be called.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Island island;
    private final Player player;
    private final IslandPermission permission;
    /**
     * The only mutable field: it starts as the settings' answer given to the constructor, each
     * listener sees the value left by the ones before it, and the last setAllowed call decides.
     */
    private boolean allowed;

    public IslandProtectionCheckEvent(@NotNull Island island, @NotNull Player player, @NotNull IslandPermission permission,
            boolean allowed) {
        this.island = island;
        this.player = player;
        this.permission = permission;
        this.allowed = allowed;
    }

    public @NotNull Island getIsland() {
        return island;
    }

    public @NotNull Player getPlayer() {
        return player;
    }

    public @NotNull IslandPermission getPermission() {
        return permission;
    }

    public boolean isAllowed() {
        return allowed;
    }

    /**
     * Can both grant and deny, so a listener can override the settings either way.
     */
    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
