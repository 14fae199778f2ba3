// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.ChannelRegistrar (only the members the SDK calls).
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);

    void unregister(ChannelIdentifier... identifiers);
}
