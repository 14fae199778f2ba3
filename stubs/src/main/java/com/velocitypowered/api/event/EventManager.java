// Stand-in for the Velocity API type com.velocitypowered.api.event.EventManager (only the members the SDK calls).
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);

    void unregisterListener(Object plugin, Object listener);
}
