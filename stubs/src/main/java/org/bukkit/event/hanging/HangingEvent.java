// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An event about a hanging entity. */
public abstract class HangingEvent extends Event {

    protected HangingEvent(Hanging painting) {
        super();
        this.hanging = painting;
    }

    protected Hanging hanging;

    public Hanging getEntity() { return hanging; }
}
