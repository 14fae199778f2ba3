// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player's client (or the proxy) starts listening on a plug-in channel. */
public class PlayerRegisterChannelEvent extends PlayerChannelEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player, channel);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
