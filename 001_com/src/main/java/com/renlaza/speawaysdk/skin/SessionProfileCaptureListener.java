/*
 * Warms the skin platform as players join: the textures property a player logs in with is the skin
 * Mojang signed for the session, so it is kept (in memory, and on disk when the disk cache is on)
 * and a later lookup of that player needs no request.
 */
package com.renlaza.speawaysdk.skin;

import com.renlaza.speawaysdk.skin.source.PaperProfileSkinSource;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public final class SessionProfileCaptureListener implements Listener {

    private final Plugin plugin;
    private final SkinTextureResolver resolver;

    public SessionProfileCaptureListener(Plugin plugin, SkinTextureResolver resolver) {
        this.plugin = plugin;
        this.resolver = resolver;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        PaperProfileSkinSource.texturesOf(event.getPlayer())
                .ifPresent(texture -> resolver.remember(event.getPlayer().getUniqueId(), texture));
    }
}
