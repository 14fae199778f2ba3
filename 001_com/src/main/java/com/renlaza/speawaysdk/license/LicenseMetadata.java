/*
 * Carries optional license details that may come from several sources and combines them field by
 * field. merge keeps this record's non-blank values and falls back to the other's, so chaining
 * a.merge(b).merge(c) takes each field from the first source that has it.
 */
package com.renlaza.speawaysdk.license;

/**
 * Optional license metadata.
 *
 * @param buyerName buyer/display name, when present
 * @param releaseChannel release channel, when present
 * @param source source that produced these values
 * @param latestVersion newest known version, or {@code null} when unknown
 */
public record LicenseMetadata(String buyerName, String releaseChannel, String source,
                              String latestVersion) {

    /** Three-value constructor without a latest version. */
    public LicenseMetadata(String buyerName, String releaseChannel, String source) {
        this(buyerName, releaseChannel, source, null);
    }

    public static LicenseMetadata empty() {
        // All fields null, so merging it with another record takes every non-blank value from that
        // record.
        return new LicenseMetadata(null, null, null, null);
    }

    public LicenseMetadata merge(LicenseMetadata other) {
        // A null other leaves this record unchanged, blank fields included, since no new record is
        // built.
        if (other == null) {
            return this;
        }
        return new LicenseMetadata(
                firstNonBlank(buyerName, other.buyerName),
                firstNonBlank(releaseChannel, other.releaseChannel),
                firstNonBlank(source, other.source),
                firstNonBlank(latestVersion, other.latestVersion));
    }

    private static String firstNonBlank(String first, String second) {
        // Blank counts as absent, so a field blank in both records becomes null rather than blank
        // in the merged result.
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return null;
    }
}
