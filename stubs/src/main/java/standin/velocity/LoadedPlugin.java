// Stand-in host runtime (not a real API): a plug-in loaded by the Velocity stand-in, its container and description.
package standin.velocity;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import java.util.Optional;

record LoadedPlugin(String id, String version, Object instance) implements PluginContainer, PluginDescription {
    @Override
    public PluginDescription getDescription() {
        return this;
    }

    @Override
    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }
}
