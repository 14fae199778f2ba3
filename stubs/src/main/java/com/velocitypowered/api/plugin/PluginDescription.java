// Stand-in for the Velocity API type com.velocitypowered.api.plugin.PluginDescription (only the members the SDK calls).
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    Optional<String> getVersion();
}
