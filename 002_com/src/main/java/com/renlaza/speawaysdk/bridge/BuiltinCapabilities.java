/*
 * Exposes a fixed set of per-player actions to a BackendBridge by binding each capability name to
 * a handler. Each handler takes the target Player and a JSON params object and returns a JSON
 * result, or null when there is nothing to return. install builds one instance, registers the
 * handlers, subscribes to the joinquit.suppress state and registers the instance as a listener, so
 * the bridge state and the join and quit events meet through two volatile flags. Params are read
 * only through the string, bool, number and integer helpers, which fall back to a default when a
 * key is absent or has the wrong JSON type.
 */
package com.renlaza.speawaysdk.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renlaza.speawaysdk.hologram.placeholder.PlaceholderApiBridge;
import com.renlaza.speawaysdk.lang.Palette;

import java.time.Duration;
import java.util.Locale;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Wires a {@link BackendBridge} to the generic built-in capabilities. A plugin installs this
 * once and gets them all over the wire, without writing a single forwarding method.
 *
 * <p>What goes in here: sending a chat message, an action-bar message or a title; playing a
 * sound; resolving PlaceholderAPI placeholders; listing every Nexo glyph; suppressing the
 * vanilla join and quit messages. A capability that is specific to one server belongs in its
 * own plugin, registered with {@link BackendBridge#registerCapability} directly.
 */
public final class BuiltinCapabilities implements Listener {

    /**
     * One reader per installed instance, so repeated glyphs.list calls share its once-only warning
     * flag and a failure is logged at most once.
     */
    private final NexoGlyphReader glyphs;

    /**
     * Volatile so that a value written by the state callback is seen by the event handlers without
     * further locking; both start false, so nothing is hidden before the first state arrives.
     */
    private volatile boolean hideJoin;
    private volatile boolean hideQuit;

    private BuiltinCapabilities(Plugin plugin) {
        this.glyphs = new NexoGlyphReader(plugin.getLogger());
    }

    /**
     * Register the built-in capabilities on the given bridge and listen for join and quit
     * events.
     */
    public static void install(Plugin plugin, BackendBridge bridge) {
        BuiltinCapabilities builtins = new BuiltinCapabilities(plugin);

        // Every handler is bound to the same instance, so all calls share one reader and one pair
        // of flags.
        bridge.registerCapability("message.send", builtins::sendMessage);
        bridge.registerCapability("sound.play", builtins::playSound);
        bridge.registerCapability("placeholders.resolve", builtins::resolvePlaceholders);
        // The params are ignored; the result is the full glyph array, which is empty when the
        // glyphs cannot be read.
        bridge.registerCapability("glyphs.list", (player, params) -> builtins.glyphs.read());

        // The join/quit suppression follows the state pushed over the bridge; until it
        // arrives nothing is hidden.
        bridge.advertise("joinquit.suppress");
        bridge.onState("joinquit.suppress", (player, state) -> builtins.applyJoinQuit(state));

        // Without this registration onJoin and onQuit never run, and the pushed suppression state
        // would have no effect.
        plugin.getServer().getPluginManager().registerEvents(builtins, plugin);
    }

    private JsonElement sendMessage(Player player, JsonObject params) {
        // Only a JSON boolean true turns placeholders on; a string "true" or the number 1 falls
        // back to false.
        boolean papi = bool(params, "papi", false);
        Component text = render(player, string(params, "text", ""), papi);

        // The type is matched case-insensitively, and any missing or unknown type, "chat"
        // included, sends an ordinary chat message.
        switch (string(params, "type", "chat").toLowerCase(Locale.ROOT)) {
            case "actionbar", "action_bar" -> player.sendActionBar(text);
            // Times are given in ticks and default to 10, 70 and 20, which is 0.5 s fade-in, 3.5 s
            // stay and 1 s fade-out; the subtitle is rendered the same way as the main text.
            case "title" -> player.showTitle(Title.title(text,
                    render(player, string(params, "subtitle", ""), papi),
                    Title.Times.times(
                            ticks(params, "fadeIn", 10),
                            ticks(params, "stay", 70),
                            ticks(params, "fadeOut", 20))));
            default -> player.sendMessage(text);
        }
        return null;
    }

    private static Component render(Player player, String text, boolean papi) {
        // Placeholders are substituted before parsing, so anything a placeholder inserts is parsed
        // as markup too.
        String resolved = papi ? PlaceholderApiBridge.apply(player, text) : text;
        return Palette.mini().deserialize(resolved);
    }

    private static Duration ticks(JsonObject params, String key, int fallback) {
        // Converts ticks at 50 ms each after truncating to an int and clamping negatives to zero:
        // 12.9 becomes 12 ticks, which is 600 ms, and -5 becomes 0.
        return Duration.ofMillis(Math.max(0, integer(params, key, fallback)) * 50L);
    }

    private JsonElement playSound(Player player, JsonObject params) {
        String key = string(params, "key", "");
        Key soundKey;
        try {
            // A malformed key is rethrown as IllegalArgumentException carrying the offending text,
            // so a bad sound fails instead of playing nothing.
            soundKey = Key.key(key);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("invalid sound key: " + key);
        }

        Sound.Source source;
        try {
            // Unlike the key, an unknown source does not fail and falls back to MASTER; "music"
            // matches MUSIC after upper-casing.
            source = Sound.Source.valueOf(string(params, "source", "master").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source = Sound.Source.MASTER;
        }

        // Volume and pitch default to 1.0 and are narrowed from double to float.
        player.playSound(Sound.sound(soundKey, source,
                (float) number(params, "volume", 1.0), (float) number(params, "pitch", 1.0)));
        return null;
    }

    private JsonElement resolvePlaceholders(Player player, JsonObject params) {
        JsonArray out = new JsonArray();
        // Missing or non-array texts yields an empty array rather than an error.
        if (!params.has("texts") || !params.get("texts").isJsonArray()) {
            return out;
        }
        for (JsonElement element : params.getAsJsonArray("texts")) {
            // Non-primitive entries become empty strings, so the output has exactly one entry per
            // input, in the same order.
            String text = element.isJsonPrimitive() ? element.getAsString() : "";
            out.add(PlaceholderApiBridge.apply(player, text));
        }
        return out;
    }

    private void applyJoinQuit(JsonElement state) {
        // A null or non-object state is read as an empty object, which turns both flags off.
        JsonObject object = state == null || !state.isJsonObject() ? new JsonObject() : state.getAsJsonObject();
        hideJoin = bool(object, "join", false);
        hideQuit = bool(object, "quit", false);
    }

    /**
     * HIGHEST runs after the lower priorities, so clearing the message here overrides one set by
     * an earlier listener.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        if (hideJoin) {
            event.joinMessage(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        if (hideQuit) {
            event.quitMessage(null);
        }
    }

    /**
     * Any JSON primitive is converted to its string form, so 5 gives "5"; JSON null, arrays and
     * objects give the fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * Only a real JSON boolean is accepted; "true" as a string gives the fallback.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                ? element.getAsBoolean() : fallback;
    }

    private static double number(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsDouble() : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return (int) number(object, key, fallback);
    }
}
