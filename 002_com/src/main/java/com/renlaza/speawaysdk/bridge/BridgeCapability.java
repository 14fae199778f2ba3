package com.renlaza.speawaysdk.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.entity.Player;

/**
 * The SDK-side handler for one bridge capability: the proxy sent a CALL for
 * this capability name, and the function answers with either a result value
 * or thrown exception; a thrown exception reaches the proxy as an error reply.
 */
@FunctionalInterface

public interface BridgeCapability {

    /**
     * Invoked on the server's main thread for every inbound call.
     *
     * @param player the player the proxy carried the call through
     * @param args the JSON object the caller passed (never null; an empty-args
     *     call arrives as an empty object; wire content that is not a JSON
     *     object is treated as absent)
     * @return the JSON result the caller receives; may be any JSON value
     *     including null
     * @throws Exception anything thrown reaches the caller as an error reply
     *     carrying the message — it never tears down the connection
     */
    JsonElement handle(Player player, JsonObject args) throws Exception;
}
