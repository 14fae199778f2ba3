/*
 * Holds a process-wide set of player IDs that are awaiting the welcome screen. Callers mark a
 * player as pending, query the player, and clear the player.
 */
package com.renlaza.speawaysdk.welcome;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * API для поиска, добавления и удаления состояния ожидания приветственного экрана игроков.
 */
public final class WelcomeScreenGate {

    private static final Set<UUID> pending;

    static {
        // The set is concurrent, so calls from several threads need no external locking. Adding an
        // ID that is already present, or removing one that is absent, leaves the set unchanged.
        pending = ConcurrentHashMap.newKeySet();
    }

    private WelcomeScreenGate() {
    }

    public static boolean isPending(@NotNull UUID playerId) {
        return pending.contains(playerId);
    }

    public static void markPending(@NotNull UUID playerId) {
        pending.add(playerId);
    }

    public static void clear(@NotNull UUID playerId) {
        pending.remove(playerId);
    }
}
