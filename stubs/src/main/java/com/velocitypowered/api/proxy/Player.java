// Stand-in for the Velocity API type com.velocitypowered.api.proxy.Player (only the members the SDK calls).
package com.velocitypowered.api.proxy;

import java.util.Optional;
import net.kyori.adventure.audience.Audience;

public interface Player extends Audience {
    String getUsername();

    Optional<ServerConnection> getCurrentServer();
}
