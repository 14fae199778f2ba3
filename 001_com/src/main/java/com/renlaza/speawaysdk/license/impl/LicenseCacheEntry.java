/*
 * The license cache as JSON (Gson), written encrypted after a valid server answer: the hash of
 * the activation token it was written for, the grace deadline, and the bearer with its expiry.
 */
package com.renlaza.speawaysdk.license.impl;

/**
 * Content of the encrypted license cache.
 */
public final class LicenseCacheEntry {

    /** First 16 hex characters of SHA-256 of the activation token. */
    String tokenHash;
    long graceUntilMillis;
    String bearer;
    long bearerExpiresAtMillis;

    public String getTokenHash() {
        return tokenHash;
    }

    public long getGraceUntilMillis() {
        return graceUntilMillis;
    }
}
