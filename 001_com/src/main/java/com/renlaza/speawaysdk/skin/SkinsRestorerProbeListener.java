/*
 * Keeps the SkinsRestorer source's availability in step with the server: SkinsRestorer may be
 * enabled after this plugin, or disabled and enabled again, so the source is probed on each of
 * those events.
 */
package com.renlaza.speawaysdk.skin;

import com.renlaza.speawaysdk.skin.source.SkinsRestorerSkinSource;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

public final class SkinsRestorerProbeListener implements Listener {

    private final SkinsRestorerSkinSource source;

    public SkinsRestorerProbeListener(SkinsRestorerSkinSource source) {
        this.source = source;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equals(SkinsRestorerSkinSource.PLUGIN_NAME)) {
            source.probe(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals(SkinsRestorerSkinSource.PLUGIN_NAME)) {
            source.probe(false);
        }
    }
}
