// Stand-in for the Velocity API type com.velocitypowered.api.proxy.server.ServerInfo (only the members the SDK calls).
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {
    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
