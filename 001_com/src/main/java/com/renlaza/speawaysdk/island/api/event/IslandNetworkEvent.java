/*
 * Base of the island events that reach every server of the network: the island, its game mode
 * and the server the change happened on. Fired on the main thread.
 */
package com.renlaza.speawaysdk.island.api.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class IslandNetworkEvent extends Event {

    private final UUID islandId;
    private final String gameModeId;
    private final String originServer;

    protected IslandNetworkEvent(@NotNull UUID islandId, @NotNull String gameModeId, @NotNull String originServer) {
        this.islandId = islandId;
        this.gameModeId = gameModeId;
        this.originServer = originServer;
    }

    public @NotNull UUID getIslandId() {
        return islandId;
    }

    public @NotNull String getGameModeId() {
        return gameModeId;
    }

    public @NotNull String getOriginServer() {
        return originServer;
    }
}
