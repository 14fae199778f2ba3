/*
 * Which servers of the network are alive, with their player counts and the game modes whose
 * islands they host.
 */
package com.renlaza.speawaysdk.island.internal.network;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ServerDirectory {

    record ServerInfo(@NotNull String serverId, int players, @NotNull Set<String> gameModes) {
    }

    void start();

    void shutdown();

    boolean isAlive(@NotNull String serverId);

    @NotNull List<ServerInfo> liveServers();

    void setHostedGameModes(@NotNull Set<String> gameModes);
}
