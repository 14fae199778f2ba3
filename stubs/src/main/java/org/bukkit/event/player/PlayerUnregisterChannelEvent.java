// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player's client stops listening on a plug-in channel. */
public class PlayerUnregisterChannelEvent extends PlayerChannelEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerUnregisterChannelEvent(Player player, String channel) {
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
