/*
 * Tracks, per plugin, whether API access is allowed. It reads an encrypted license cache file,
 * decrypts it with the plugin's activation token, and requires that the cache was written for that
 * token and that its grace deadline is still in the future. A shared concurrent map holds one
 * immutable state per lowercased plugin id. register stores that state and runs the first check,
 * recheck replaces it with a fresh result, and isOpen combines the stored flag with LicenseSeal.
 * Dev tokens open the gate without any cache file being read.
 */
package com.renlaza.speawaysdk.guard;

import com.google.gson.Gson;
import com.renlaza.speawaysdk.license.impl.DevLicense;
import com.renlaza.speawaysdk.license.impl.LicenseCacheCodec;
import com.renlaza.speawaysdk.license.impl.LicenseCacheEntry;
import com.renlaza.speawaysdk.license.impl.LicenseSeal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Guard that gates API access on per-plugin license state.
 *
 * <p>State is keyed by plugin id. {@link #register(String, Path, String)} arms
 * the guard and runs an initial check against the on-disk cache;
 * {@link #recheck(String)} re-reads the cache so the open/closed flag tracks
 * the current license.</p>
 */
public final class PluginGuard {

    /**
     * Only the first 16 hex characters (64 bits) of the SHA-256 digest are kept, and they must
     * match the hash stored in the cache entry exactly.
     */
    private static final int TOKEN_HASH_LENGTH = 16;
    private static final Gson GSON = new Gson();

    /**
     * Entries are replaced whole rather than changed in place, because GateState is immutable.
     */
    private static final ConcurrentHashMap<String, GateState> gates = new ConcurrentHashMap<>();

    private PluginGuard() {
        throw new AssertionError("PluginGuard is a static utility");
    }

    public static void register(String pluginId, Path cacheFile, String activationToken) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(cacheFile, "cacheFile");
        Objects.requireNonNull(activationToken, "activationToken");
        String key = normalizePluginId(pluginId);
        String tokenHash = computeTokenHash(activationToken);
        // Dev tokens are stored as open and skip recheck, so no cache file needs to exist, though
        // isOpen still requires a valid seal.
        if (DevLicense.isDevToken(activationToken)) {
            gates.put(key, new GateState(true, cacheFile, activationToken, tokenHash));
            return;
        }
        // Stored closed first so that recheck finds an entry, since recheck returns early when
        // none exists.
        gates.put(key, new GateState(false, cacheFile, activationToken, tokenHash));
        recheck(key);
    }

    public static boolean isOpen(String pluginId) {
        if (pluginId == null) return false;
        String key = normalizePluginId(pluginId);
        GateState state = gates.get(key);
        if (state != null && state.open) {
            // An open flag alone is not enough: the seal is checked on every call, so clearing it
            // closes the gate without a recheck.
            return LicenseSeal.isValid(key);
        }
        return false;
    }

    public static void recheck(String pluginId) {
        if (pluginId == null) return;
        String key = normalizePluginId(pluginId);
        GateState previous = gates.get(key);
        if (previous == null) return;
        // Every failure (missing file, read error, unencrypted bytes, failed decryption, wrong
        // token hash, expired grace) yields closed instead of an exception.
        boolean open = runCheck(previous);
        if (open && LicenseSeal.isValid(key)) {
            gates.put(key, new GateState(true, previous.cacheFile(), previous.activationToken(), previous.tokenHash()));
            return;
        }
        gates.put(key, new GateState(false, previous.cacheFile(), previous.activationToken(), previous.tokenHash()));
    }

    public static void unregister(String pluginId) {
        if (pluginId == null) return;
        String key = normalizePluginId(pluginId);
        gates.remove(key);
        LicenseSeal.clear(key);
    }

    private static boolean runCheck(GateState state) {
        Path cacheFile = state.cacheFile();
        if (!Files.exists(cacheFile)) return false;
        byte[] raw;
        try {
            raw = Files.readAllBytes(cacheFile);
        } catch (IOException e) {
            return false;
        }
        // Plaintext cache bytes are rejected before any decryption is attempted.
        if (!LicenseCacheCodec.isEncrypted(raw)) return false;
        String json;
        try {
            json = LicenseCacheCodec.decrypt(raw, state.activationToken());
        } catch (RuntimeException e) {
            return false;
        }
        LicenseCacheEntry entry = GSON.fromJson(json, LicenseCacheEntry.class);
        if (entry == null || entry.getTokenHash() == null) return false;
        // The cache must have been written for the same activation token.
        if (!state.tokenHash().equals(entry.getTokenHash())) return false;
        // The comparison is strict, so a grace deadline equal to the current millisecond already
        // counts as expired.
        return entry.getGraceUntilMillis() > System.currentTimeMillis();
    }

    private static String normalizePluginId(String pluginId) {
        // Ids are case-insensitive, so "MyPlugin" and "myplugin" share one gate and one seal.
        return pluginId.toLowerCase();
    }

    private static String computeTokenHash(String token) {
        return sha256Hex(token).substring(0, TOKEN_HASH_LENGTH);
    }

    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Snapshot of one plugin's gate, where open reflects the most recent check.
     */
    private record GateState(boolean open, Path cacheFile, String activationToken, String tokenHash) {
    }
}
