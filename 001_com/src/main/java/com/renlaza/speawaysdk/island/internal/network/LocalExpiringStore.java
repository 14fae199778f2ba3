/*
 * The expiring store of a server without a network: records in memory with their expiry time; an
 * expired record reads as absent and is dropped when met.
 */
package com.renlaza.speawaysdk.island.internal.network;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Each record sits in a concurrent map with an absolute expiry in epoch milliseconds, and every
 * method finishes its future before returning, so callers never wait. Records leave the map only
 * through get or take meeting them expired, through take or delete, or by being overwritten with
 * put. A key that nobody reads again stays in memory past its expiry.
 */
public final class LocalExpiringStore implements ExpiringStore {

    /**
     * Live only while the clock is strictly before expiresAt, so a record put with a zero ttl
     * already reads as absent in the same millisecond.
     */
    private record Entry(String value, long expiresAt) {
        boolean live() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    @Override
    public @NotNull CompletableFuture<Optional<String>> get(@NotNull String key) {
        Entry entry = entries.get(key);
        if (entry != null && !entry.live()) {
            // The two-argument remove drops the key only while it still maps to this expired
            // entry, so a fresh put that raced in between is kept.
            entries.remove(key, entry);
            entry = null;
        }
        return CompletableFuture.completedFuture(Optional.ofNullable(entry).map(Entry::value));
    }

    @Override
    public @NotNull CompletableFuture<Void> put(@NotNull String key, @NotNull String value, @NotNull Duration ttl) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + ttl.toMillis()));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public @NotNull CompletableFuture<Optional<String>> take(@NotNull String key) {
        // Removal comes before the live check, so an expired record is dropped as well; the atomic
        // remove means that of two concurrent takes only one gets the entry.
        Entry entry = entries.remove(key);
        return CompletableFuture.completedFuture(
                Optional.ofNullable(entry).filter(Entry::live).map(Entry::value));
    }

    @Override
    public @NotNull CompletableFuture<Void> delete(@NotNull String key) {
        entries.remove(key);
        return CompletableFuture.completedFuture(null);
    }
}
