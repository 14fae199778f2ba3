// Stand-in for the Velocity API type com.velocitypowered.api.proxy.server.RegisteredServer (only the members the SDK calls).
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import java.util.Collection;

public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();
}
