// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player leaves, still online while listeners run; the quit message (null: none) is shown to everyone left. */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final QuitReason quitReason;

    public PlayerQuitEvent(Player who, Component quitMessage, QuitReason quitReason) {
        super(who);
        this.quitReason = quitReason;
        this.quitMessage = quitMessage;
    }

    public QuitReason getQuitReason() {
        return quitReason;
    }

    private Component quitMessage;

    public Component quitMessage() { return quitMessage; }
    public void quitMessage(Component quitMessage) { this.quitMessage = quitMessage; }
    public QuitReason getReason() { return quitReason; }

    /** Why the player left. */
    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
