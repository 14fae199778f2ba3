/*
 * A publish/subscribe transport between servers: payloads are published on named channels, and
 * every handler subscribed to a channel receives them. isActive tells whether anything is carried.
 */
package com.renlaza.speawaysdk.messaging;

import java.util.function.Consumer;

/** Cross-server byte messages on named channels. */
public interface MessagingBackend {

    boolean isActive();

    void publish(String channel, byte[] payload);

    void subscribe(String channel, Consumer<byte[]> handler);

    void shutdown();
}
