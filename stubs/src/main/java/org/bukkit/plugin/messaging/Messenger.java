// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.plugin.messaging;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plug-in message channels, registered per plug-in and direction. */
public interface Messenger {
    int MAX_MESSAGE_SIZE = 1_048_576; // server to client; the SDK bridge sends frames up to 1,000,000 B
    int MAX_CHANNEL_SIZE = 64;

    boolean isReservedChannel(String channel);
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin);
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin, String channel);
    void unregisterIncomingPluginChannel(Plugin plugin);
    Set<String> getOutgoingChannels();
    Set<String> getOutgoingChannels(Plugin plugin);
    Set<String> getIncomingChannels();
    Set<String> getIncomingChannels(Plugin plugin);
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    boolean isIncomingChannelRegistered(Plugin plugin, String channel);
    /** Hands an incoming message to the listeners registered on its channel. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
