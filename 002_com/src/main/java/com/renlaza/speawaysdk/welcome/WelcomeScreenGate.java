/*
 * Tracks which players still have the welcome screen pending, keyed by UUID in one static
 * concurrent set shared by all callers and threads; markPending adds, clear removes and isPending
 * checks membership.
 */
package com.renlaza.speawaysdk.welcome;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Per-player pending state for the welcome screen, kept in a thread-safe set.
 */
public final class WelcomeScreenGate {

    private static final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    private WelcomeScreenGate() {}

    public static boolean isPending(@NotNull UUID playerId) {
        return pending.contains(playerId);
    }

    public static void markPending(@NotNull UUID playerId) {
        // Marking an already pending player changes nothing, and a single clear removes the entry.
        pending.add(playerId);
    }

    public static void clear(@NotNull UUID playerId) {
        pending.remove(playerId);
    }
}
