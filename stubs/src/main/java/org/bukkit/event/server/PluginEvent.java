// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** An event about a plug-in. */
public abstract class PluginEvent extends ServerEvent {
    protected final Plugin plugin;

    protected PluginEvent(Plugin plugin) {
        super(false);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
