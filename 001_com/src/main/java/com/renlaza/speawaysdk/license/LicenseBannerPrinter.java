/*
 * Helpers for the license banner. inferChannelFromVersion reads the pre-release word of a version
 * (1.4.0-beta.2 gives beta), so the card can show a channel when the server sent none.
 */
package com.renlaza.speawaysdk.license;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * License banner helpers.
 */
public final class LicenseBannerPrinter {

    private static final Pattern PRE_RELEASE = Pattern.compile("-([A-Za-z]+)");

    private LicenseBannerPrinter() {
        throw new AssertionError("LicenseBannerPrinter is a static utility");
    }

    /** The pre-release word in lower case, or {@code null} for a plain release or no version. */
    public static String inferChannelFromVersion(String version) {
        if (version == null) {
            return null;
        }
        Matcher m = PRE_RELEASE.matcher(version);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
    }
}
