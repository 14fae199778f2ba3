/*
 * Status of a license result. Terminal statuses (a refusal by the licence server) are reported
 * at once by the periodic scheduler; the others (a local failure, an unreachable server) only once
 * offline grace has run out. userGuidance gives short hints for the server owner's log.
 */
package com.renlaza.speawaysdk.license;

import java.util.List;

/**
 * License status.
 */
public enum LicenseStatus {
    /** The license is active. */
    ACTIVE,
    /** A local check failed before or instead of a server answer. */
    VALIDATION_FAILED,
    /** The licence server refused the key or the bearer. */
    REFUSED,
    /** The licence server could not be reached. */
    UNREACHABLE;

    public boolean isTerminal() {
        return this == REFUSED;
    }

    /** Hints for the server owner; the reason may be null. */
    public List<String> userGuidance(String reason) {
        return switch (this) {
            case ACTIVE -> List.of();
            case REFUSED -> List.of(
                    "The license server refused this key.",
                    "Check bbb_license.key in the plugin's data folder.");
            case UNREACHABLE -> List.of(
                    "The license server could not be reached.",
                    "Check that this server can reach licensing.example.");
            case VALIDATION_FAILED -> reason != null && reason.contains("server_port_unresolved")
                    ? List.of("Set server_port in the plugin's config to this server's port (1-65535).")
                    : List.of("Check bbb_license.key in the plugin's data folder and reinstall the plugin jar.");
        };
    }
}
