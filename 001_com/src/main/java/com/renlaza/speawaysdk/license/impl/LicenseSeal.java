/*
 * In-process seal of a plugin's license, keyed by the lower-cased plugin key: the key, the bearer
 * prefix and the grace deadline of the last valid check. It lives only in this process and is set
 * from a valid result; PluginGuard requires it on top of the cache file.
 */
package com.renlaza.speawaysdk.license.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process license seal.
 */
public final class LicenseSeal {

    private static final Map<String, Seal> SEALS = new ConcurrentHashMap<>();

    private LicenseSeal() {
        throw new AssertionError("LicenseSeal is a static utility");
    }

    public static void set(String pluginKey, String token, String bearerPrefix, long graceUntilMillis) {
        SEALS.put(pluginKey.toLowerCase(), new Seal(token, bearerPrefix, graceUntilMillis));
    }

    /** Replaces the seal with the state after a verify; creates it when none was set. */
    public static void refreshAfterVerify(String pluginKey, String token, String bearerPrefix, long graceUntilMillis) {
        set(pluginKey, token, bearerPrefix, graceUntilMillis);
    }

    public static boolean isValid(String pluginKey) {
        Seal seal = pluginKey == null ? null : SEALS.get(pluginKey.toLowerCase());
        return seal != null && seal.token() != null && !seal.token().isBlank()
                && seal.graceUntilMillis() > System.currentTimeMillis();
    }

    public static void clear(String pluginKey) {
        if (pluginKey != null) {
            SEALS.remove(pluginKey.toLowerCase());
        }
    }

    private record Seal(String token, String bearerPrefix, long graceUntilMillis) {
    }
}
