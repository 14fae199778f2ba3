// Nexo stand-in (not the real plug-in): event fired when Nexo has rebuilt its pack after a reload.
package com.nexomc.nexo.api.events.resourcepack;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NexoPackUploadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
