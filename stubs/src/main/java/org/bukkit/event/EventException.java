// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event;

/** A listener threw. */
public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }

    public EventException(String message) {
        super(message);
    }
}
