/*
 * Maps the error codes of the licence server's API to a status, and tells which verify failures
 * call for a new activation: only a bearer that is missing, expired or rejected. A refused
 * activation and every local failure never do, so a refusal ends the flow instead of looping.
 */
package com.renlaza.speawaysdk.license;

/**
 * Error codes of the licence API.
 */
public final class LicenseApiErrors {

    /** Error code of a request that got no answer (I/O error or timeout). */
    public static final String UNREACHABLE = "unreachable";
    /** Error code of a verify whose bearer the server rejected (HTTP 401/403). */
    public static final String BEARER_REJECTED = "bearer_rejected";
    /** Reason of a verify without a usable bearer. */
    public static final String VERIFY_BEARER_EXPIRED = "verify:bearer_expired";
    /** Reason of a verify whose bearer the server rejected. */
    public static final String VERIFY_BEARER_REJECTED = "verify:" + BEARER_REJECTED;

    private LicenseApiErrors() {
        throw new AssertionError("LicenseApiErrors is a static utility");
    }

    /**
     * An unreachable server is not terminal; a rejected bearer during verify is not either, as a
     * new activation decides; any other error code is a refusal.
     */
    public static LicenseStatus mapToStatus(String code, boolean activation) {
        if (UNREACHABLE.equals(code)) {
            return LicenseStatus.UNREACHABLE;
        }
        if (!activation && BEARER_REJECTED.equals(code)) {
            return LicenseStatus.VALIDATION_FAILED;
        }
        return LicenseStatus.REFUSED;
    }

    public static boolean shouldReactivateAfterVerifyFailure(LicenseResult result) {
        if (result == null || result.valid()) {
            return false;
        }
        return VERIFY_BEARER_EXPIRED.equals(result.reason()) || VERIFY_BEARER_REJECTED.equals(result.reason());
    }
}
