/*
 * The server directory of a server without a network: this server is the only one, always alive.
 */
package com.renlaza.speawaysdk.island.internal.network;

import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Reports this server as the single live server. The player count is read from Bukkit's online
 * list on each call, and the modes are the ones last given to setHostedGameModes, which are empty
 * until that is called.
 */
public final class LocalServerDirectory implements ServerDirectory {

    private final String serverId;
    /**
     * Volatile and holding an immutable copy, so readers on other threads always see a whole set.
     */
    private volatile Set<String> gameModes = Set.of();

    public LocalServerDirectory(@NotNull String serverId) {
        this.serverId = serverId;
    }

    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean isAlive(@NotNull String server) {
        return serverId.equals(server);
    }

    @Override
    public @NotNull List<ServerInfo> liveServers() {
        return List.of(new ServerInfo(serverId, Bukkit.getOnlinePlayers().size(), gameModes));
    }

    @Override
    public void setHostedGameModes(@NotNull Set<String> modes) {
        this.gameModes = Set.copyOf(modes);
    }
}
