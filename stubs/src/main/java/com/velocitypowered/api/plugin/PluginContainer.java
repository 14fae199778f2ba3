// Stand-in for the Velocity API type com.velocitypowered.api.plugin.PluginContainer (only the members the SDK calls).
package com.velocitypowered.api.plugin;

public interface PluginContainer {
    PluginDescription getDescription();
}
