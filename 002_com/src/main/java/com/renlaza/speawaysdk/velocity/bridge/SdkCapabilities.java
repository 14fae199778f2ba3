/*
 * Static helpers that turn proxy-side requests into bridge capability calls. Each builds its JSON
 * arguments by hand and goes through the installed ProxyBridge, if there is one. Fire-and-forget
 * helpers return false when no bridge is running or the player's server lacks the capability.
 * Reply-based helpers instead return futures that fail in those cases and map the JSON reply into
 * Java values. Hiding join and quit messages works through shared global state, not a call.
 */
package com.renlaza.speawaysdk.velocity.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Bridge-backed SDK tools for plugins on the proxy. */
public final class SdkCapabilities {

    private SdkCapabilities() {
    }

    /** Play a registered sound for {@code player} on the server they are on. */
    public static boolean playSound(Player player, String key, float volume, float pitch) {
        JsonObject args = new JsonObject();
        args.addProperty("key", key);
        args.addProperty("volume", volume);
        args.addProperty("pitch", pitch);
        return send(player, "sound.play", args);
    }

    /** Send {@code player} a chat message parsed as the given format, wherever they are. */
    public static boolean sendMessage(Player player, String format, String text, boolean withPlaceholders) {
        JsonObject args = new JsonObject();
        args.addProperty("type", format);
        args.addProperty("text", text);
        // The format name goes in "type", and "papi" asks the backend to resolve placeholders.
        args.addProperty("papi", withPlaceholders);
        return send(player, "message.send", args);
    }

    /** Send {@code player} a title, wherever they are on the network. */
    public static boolean sendTitle(
            Player player, String title, String subtitle,
            int fadeInTicks, int stayTicks, int fadeOutTicks, boolean withPlaceholders
    ) {
        JsonObject args = new JsonObject();
        // Titles reuse the message.send capability and are marked by type "title"; fade times are
        // passed through as ticks.
        args.addProperty("type", "title");
        args.addProperty("text", title);
        args.addProperty("subtitle", subtitle);
        args.addProperty("fadeIn", fadeInTicks);
        args.addProperty("stay", stayTicks);
        args.addProperty("fadeOut", fadeOutTicks);
        args.addProperty("papi", withPlaceholders);
        return send(player, "message.send", args);
    }

    /**
     * Resolve placeholders for {@code player} on the backend, preserving order. Texts the
     * backend leaves unanswered come back unchanged.
     */
    public static CompletableFuture<List<String>> resolvePlaceholders(
            Player player, List<String> texts
    ) {
        JsonObject args = new JsonObject();
        JsonArray array = new JsonArray();
        // texts must not be null; each string becomes one array element, in order.
        texts.forEach(array::add);
        args.add("texts", array);
        return call(player, "placeholders.resolve", args).thenApply(reply -> {
            List<String> resolved = new ArrayList<>(texts.size());
            // A reply that is not an array counts as empty, so every text comes back unchanged.
            JsonArray values = reply.isJsonArray() ? reply.getAsJsonArray() : new JsonArray();
            for (int i = 0; i < texts.size(); i++) {
                // Missing, null or non-primitive entries keep the original text; e.g. texts [a, b,
                // c] with reply ["A", null] give [A, b, c].
                JsonElement value = i < values.size() ? values.get(i) : null;
                resolved.add(value != null && value.isJsonPrimitive()
                        ? value.getAsString() : texts.get(i));
            }
            return resolved;
        });
    }

    /** The glyph definitions of the player's server. */
    public static CompletableFuture<List<BridgeGlyph>> glyphs(Player player) {
        return call(player, "glyphs.list", new JsonObject()).thenApply(reply -> {
            List<BridgeGlyph> glyphs = new ArrayList<>();
            // A reply that is not an array gives an empty list, not an error.
            if (!reply.isJsonArray()) {
                return glyphs;
            }
            for (JsonElement element : reply.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                List<String> placeholders = new ArrayList<>();
                // Each placeholder is read with getAsString, which can throw on an entry that is
                // not a plain value and so fail the returned future.
                if (object.has("placeholders") && object.get("placeholders").isJsonArray()) {
                    object.getAsJsonArray("placeholders")
                            .forEach(p -> placeholders.add(p.getAsString()));
                }
                glyphs.add(new BridgeGlyph(
                        text(object, "id"), text(object, "font"),
                        text(object, "chars"), placeholders
                ));
            }
            return glyphs;
        });
    }

    /** Tell every server whether to hide the join and quit messages. */
    public static boolean setJoinQuitHidden(boolean join, boolean quit) {
        // Stored as global state, so servers that greet later receive it in their WELCOME; the
        // result is false only when no bridge is installed.
        return ProxyBridge.find().map(bridge -> {
            JsonObject args = new JsonObject();
            args.addProperty("join", join);
            args.addProperty("quit", quit);
            // setState also pushes the value at once to every greeted server that has no override
            // for this key.
            bridge.setState("joinquit.suppress", args);
            return true;
        }).orElse(false);
    }

    private static boolean send(Player player, String capability, JsonObject args) {
        return ProxyBridge.find().map(bridge -> bridge.send(player, capability, args)).orElse(false);
    }

    private static CompletableFuture<JsonElement> call(Player player, String capability, JsonObject args) {
        // A missing bridge becomes a failed future with BridgeException, where the send helper
        // returns false.
        return ProxyBridge.find()
                .map(bridge -> bridge.call(player, capability, args))
                .orElseGet(() -> CompletableFuture.failedFuture(
                        new BridgeException("RenlazaSDK is not running on the proxy")));
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Numbers and booleans come back in string form; a missing, null, object or array value
        // gives the empty string.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}
