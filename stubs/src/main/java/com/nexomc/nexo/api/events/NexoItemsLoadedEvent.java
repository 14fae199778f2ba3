// Nexo stand-in (not the real plug-in): event fired when Nexo has loaded its items (enable, each reload).
package com.nexomc.nexo.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NexoItemsLoadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
