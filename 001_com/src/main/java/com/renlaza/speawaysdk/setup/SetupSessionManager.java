/*
 * Keeps one timed setup session per player: begin stores it, getSession reads it until it
 * expires, cancel drops it without a callback.
 */
package com.renlaza.speawaysdk.setup;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface SetupSessionManager<T extends SetupSession> {

    void begin(Player player, T session);

    Optional<T> getSession(UUID uuid);

    void cancel(UUID uuid);
}
