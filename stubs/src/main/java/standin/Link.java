// Stand-in host glue (not a real API): how the Velocity stand-in and the Paper stand-in, running in one
// JVM, hand a proxy player's connection and plug-in messages to each other.
package standin;

import java.util.UUID;

public interface Link {

    /** The backend (Paper stand-in) side, as the proxy sees it. */
    interface Backend {
        /** The proxy connected this player to the backend: it joins there (PlayerJoinEvent). */
        void playerJoined(String name, UUID id, Proxy proxy);

        /** The proxy's registered channels, announced for this player (listening channels, PlayerRegisterChannelEvent). */
        void registerChannels(UUID player, java.util.Set<String> channels);

        /** The proxy player left: the backend player quits (PlayerQuitEvent). */
        void playerLeft(UUID id);

        /** A plug-in message the proxy sent through the player's server connection. */
        void fromProxy(UUID player, String channel, byte[] data);
    }

    /** The proxy (Velocity stand-in) side, as the backend sees it. */
    interface Proxy {
        /** A plug-in message a backend plug-in sent through Player.sendPluginMessage. */
        void fromBackend(UUID player, String channel, byte[] data);
    }
}
