/*
 * Keeps a static table from generated click keys to handlers, so that submit and cancel clicks
 * from dialogs shown during the configuration phase reach the right callbacks. register adds a
 * listener to a plugin that has none registered, prunes old entries and creates a pair of keys that share a random
 * token. Each handler in the pair points at its partner and its owning plugin. onClick looks up the
 * key, leaves routes of other plugins to their own listener and checks that the clicking connection
 * belongs to the registered viewer. It then removes both entries of a
 * one-shot pair and runs either submit or cancel.
 */
package com.renlaza.speawaysdk.dialog.impl;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Routes custom click events for dialogs shown during configuration. */
final class ConfigurationClicks implements Listener {

    private static final String NAMESPACE = "speawaysdk";
    /**
     * Thirty minutes, that is 30 × 60 × 1000 = 1,800,000 ms. Old entries are pruned only when
     * register is called, never on a click.
     */
    private static final long TTL_MILLIS = 30L * 60L * 1000L;

    record Route(@NotNull Key submitKey, @NotNull Key cancelKey) {
    }

    /**
     * Exactly one of submit and cancel is non-null. The field other holds the partner key, so a
     * one-shot pair can be removed together.
     */
    private record Handler(Plugin owner, UUID viewer, Consumer<@Nullable DialogResponseView> submit, Runnable cancel,
                           boolean reusable, long createdAt, Key other) {
    }

    private static final Map<Key, Handler> HANDLERS = new ConcurrentHashMap<>();

    private final Plugin owner;

    private ConfigurationClicks(Plugin owner) {
        this.owner = owner;
    }

    static @NotNull Route register(
            @NotNull Plugin plugin,
            @NotNull UUID viewer,
            @NotNull Consumer<@Nullable DialogResponseView> submit,
            @NotNull Runnable cancel,
            boolean reusable
    ) {
        if (HandlerList.getRegisteredListeners(plugin).stream().noneMatch(l -> l.getListener() instanceof ConfigurationClicks)) {
            Bukkit.getPluginManager().registerEvents(new ConfigurationClicks(plugin), plugin);
        }
        prune();
        // A dashless random UUID gives a 32-character lowercase hex token, so the keys look like
        // speawaysdk:config_form/<token>/submit and speawaysdk:config_form/<token>/cancel.
        String token = UUID.randomUUID().toString().replace("-", "");
        Key submitKey = Key.key(NAMESPACE, "config_form/" + token + "/submit");
        Key cancelKey = Key.key(NAMESPACE, "config_form/" + token + "/cancel");
        // Both handlers share one timestamp, so the pair expires together.
        long createdAt = System.currentTimeMillis();
        HANDLERS.put(submitKey, new Handler(plugin, viewer, submit, null, reusable, createdAt, cancelKey));
        HANDLERS.put(cancelKey, new Handler(plugin, viewer, null, cancel, reusable, createdAt, submitKey));
        return new Route(submitKey, cancelKey);
    }

    private static void prune() {
        long cutoff = System.currentTimeMillis() - TTL_MILLIS;
        HANDLERS.values().removeIf(handler -> handler.createdAt() < cutoff);
    }

    @EventHandler
    public void onClick(PlayerCustomClickEvent event) {
        Key key = event.getIdentifier();
        // Clicks in other namespaces belong to other code and are left alone.
        if (!NAMESPACE.equals(key.namespace())) {
            return;
        }
        Handler handler = HANDLERS.get(key);
        if (handler == null || handler.owner() != owner) {
            return;
        }
        UUID player = idOf(event.getCommonConnection());
        // A click from any other player, or from a connection whose player cannot be identified,
        // is ignored and leaves the handler in place.
        if (player == null || !player.equals(handler.viewer())) {
            return;
        }
        // Removal happens before the callback runs, so a one-shot pair is gone even if the
        // callback throws.
        if (!handler.reusable()) {
            HANDLERS.remove(key);
            HANDLERS.remove(handler.other());
        }
        // Submit receives the response view, which may be null. Cancel ignores it.
        if (handler.submit() != null) {
            handler.submit().accept(event.getDialogResponseView());
        } else if (handler.cancel() != null) {
            handler.cancel().run();
        }
    }

    /**
     * A configuration connection only exposes a profile, so its id is used. A game connection uses
     * the player's UUID, and any other kind gives null.
     */
    private static @Nullable UUID idOf(PlayerCommonConnection connection) {
        if (connection instanceof PlayerConfigurationConnection configuration) {
            return configuration.getProfile().getId();
        }
        if (connection instanceof PlayerGameConnection game) {
            return game.getPlayer().getUniqueId();
        }
        return null;
    }
}
