// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.ChannelIdentifier.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
