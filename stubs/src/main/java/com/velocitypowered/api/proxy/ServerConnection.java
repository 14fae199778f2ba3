// Stand-in for the Velocity API type com.velocitypowered.api.proxy.ServerConnection (only the members the SDK calls).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.ServerInfo;

public interface ServerConnection extends ChannelMessageSource {
    ServerInfo getServerInfo();

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
