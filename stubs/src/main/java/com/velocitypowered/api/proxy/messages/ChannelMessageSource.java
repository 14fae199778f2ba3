// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.ChannelMessageSource (marker).
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
