// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A client sent a custom click (a dialog button or a text click) with an id and a payload. */
public class PlayerCustomClickEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Key identifier;
    private final BinaryTagHolder tag;
    private final DialogResponseView view;
    private final PlayerCommonConnection connection;

    public PlayerCustomClickEvent(Key identifier, BinaryTagHolder tag, DialogResponseView view, PlayerCommonConnection connection, boolean async) {
        super(async);
        this.identifier = identifier;
        this.tag = tag;
        this.view = view;
        this.connection = connection;
    }

    public Key getIdentifier() { return identifier; }
    /** The raw payload, or null. */
    public BinaryTagHolder getTag() { return tag; }
    /** The payload as dialog input values, or null when there is none. */
    public DialogResponseView getDialogResponseView() { return view; }
    public PlayerCommonConnection getCommonConnection() { return connection; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
