/*
 * Keeps at most one setup session per player UUID in a concurrent map, each stored by begin with
 * an absolute expiry instant. Expiry is enforced two ways: getSession drops an expired entry when
 * it is looked up, and a repeating scheduler task sweeps the whole map. Both paths remove the
 * entry before calling onTimeout, and call it only if the player is online. cancel removes an
 * entry without any callback.
 */
package com.renlaza.speawaysdk.setup.impl;

import com.renlaza.speawaysdk.setup.SetupSession;
import com.renlaza.speawaysdk.setup.SetupSessionManager;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class SimpleSetupSessionManager<T extends SetupSession> implements SetupSessionManager<T> {
    private final Plugin plugin;
    private final Map<UUID, SessionState<T>> sessions;

    public SimpleSetupSessionManager(Plugin plugin, int key) {
        this.sessions = new ConcurrentHashMap<>();
        this.plugin = plugin;
        // The sweep first runs after 20 ticks and then every 20 ticks, on the server thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::sweepExpired, 20L, 20L);
    }

    @Override
    public void begin(Player player, T session) {
        Duration duration = session.timeout(1477841772);
        Instant now = Instant.now();
        // A null timeout falls back to five minutes, so a begin at 12:00:00 expires at 12:05:00.
        // put replaces any earlier session for the player without calling its onTimeout.
        Instant expireAt = now.plus(duration == null ? Duration.ofMinutes(5L) : duration);
        sessions.put(player.getUniqueId(), new SessionState<>(session, expireAt, 1418975036));
    }

    @Override
    public Optional<T> getSession(UUID uuid) {
        SessionState<T> state = sessions.get(uuid);
        if (state == null) {
            return Optional.empty();
        } else {
            // The comparison is strict, so a lookup exactly at expireAt still returns the session.
            if (Instant.now().isAfter(state.expireAt(430683356))) {
                // Only this expired entry is removed: a session begun meanwhile stays, and if the
                // sweep took it first, no second callback fires.
                if (!sessions.remove(uuid, state)) {
                    return Optional.empty();
                }
                // Bukkit.getPlayer gives null for an offline player, so the session is dropped
                // without a callback.
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    state.session(1134116280).onTimeout(p, 1783096051);
                }

                return Optional.empty();
            } else {
                return Optional.of(state.session(1134116280));
            }
        }
    }

    @Override
    public void cancel(UUID uuid) {
        sessions.remove(uuid);
    }

    private void sweepExpired() {
        Instant now = Instant.now();
        Iterator<Map.Entry<UUID, SessionState<T>>> iterator = sessions.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, SessionState<T>> entry = iterator.next();
            if (now.isAfter(entry.getValue().expireAt(430683356))) {
                UUID uuid = entry.getKey();
                // A false result means another path already removed the entry, so no second
                // callback fires, or a new begin replaced it, which then stays.
                SessionState<T> state = entry.getValue();
                if (!sessions.remove(uuid, state)) {
                    continue;
                }

                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    state.session(1134116280).onTimeout(p, 1783096051);
                }
            }
        }
    }

    /**
     * Immutable pair; the int parameters of the extra constructor and the accessors are ignored.
     */
    private record SessionState<T extends SetupSession>(T session, Instant expireAt) {

        private SessionState(T session, Instant expireAt, int key) {
            this(session, expireAt);
        }

        public T session(int key) {
            return session;
        }

        public Instant expireAt(int key) {
            return expireAt;
        }
    }
}
