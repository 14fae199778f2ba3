/*
 * Reports an inactive backend and discards all traffic: one stateless shared instance answers
 * isActive with false, drops every published payload and never invokes subscribed handlers.
 */
package com.renlaza.speawaysdk.guard;

import com.renlaza.speawaysdk.messaging.MessagingBackend;

import java.util.function.Consumer;

/**
 * No-op implementation of MessagingBackend.
 * The messaging backend is silently inactive.
 */
final class NoopMessagingBackend implements MessagingBackend {

    static final NoopMessagingBackend INSTANCE = new NoopMessagingBackend();

    private NoopMessagingBackend() {}

    /**
     * Callers that check isActive first can skip building payloads at all.
     */
    @Override public boolean isActive()                                           { return false; }
    @Override public void publish(String channel, byte[] payload)                 { }
    @Override public void subscribe(String channel, Consumer<byte[]> handler)      { }
    @Override public void shutdown()                                              { }
}
