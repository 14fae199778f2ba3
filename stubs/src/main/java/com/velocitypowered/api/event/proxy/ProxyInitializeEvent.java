// Stand-in for the Velocity API type com.velocitypowered.api.event.proxy.ProxyInitializeEvent.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
