// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player's client registers or unregisters a plug-in channel. */
public abstract class PlayerChannelEvent extends PlayerEvent {
    protected final String channel;

    protected PlayerChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
