/*
 * One license answer: valid or not, its status, a reason code for failures (such as
 * activate:refused or local:server_port_unresolved), where it came from and optional metadata.
 */
package com.renlaza.speawaysdk.license;

/**
 * Result of a license activation or verify.
 *
 * @param valid whether the license is valid
 * @param status license status
 * @param reason reason code of a failure, or {@code null}
 * @param source where a valid result came from (for example "server" or "dev")
 * @param metadata optional license metadata, or {@code null}
 */
public record LicenseResult(boolean valid, LicenseStatus status, String reason, String source,
                            LicenseMetadata metadata) {

    public static LicenseResult active(String source) {
        return new LicenseResult(true, LicenseStatus.ACTIVE, null, source, null);
    }

    public static LicenseResult invalid(LicenseStatus status, String reason) {
        return new LicenseResult(false, status, reason, null, null);
    }
}
