// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An event about the server. */
public abstract class ServerEvent extends Event {

    protected ServerEvent(boolean isAsync) {
        super(isAsync);
    }

    public ServerEvent() {
        super(false);
    }
}
