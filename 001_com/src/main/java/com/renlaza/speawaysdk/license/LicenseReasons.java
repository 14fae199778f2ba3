/*
 * Builds the reason codes of license failures that came from the licence server's API.
 */
package com.renlaza.speawaysdk.license;

/**
 * Reason codes of license failures.
 */
public final class LicenseReasons {

    private LicenseReasons() {
        throw new AssertionError("LicenseReasons is a static utility");
    }

    /** Reason of a failed activation: {@code activate:<code>}, {@code activate:unknown} without a code. */
    public static String apiActivate(String code) {
        return "activate:" + (code == null || code.isBlank() ? "unknown" : code);
    }
}
