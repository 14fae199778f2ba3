// Stand-in for the Velocity API type com.velocitypowered.api.plugin.PluginManager (only the members the SDK calls).
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> fromInstance(Object instance);
}
