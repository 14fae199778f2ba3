/*
 * Builds a boxed status card and an optional update notice as MiniMessage strings, using palette
 * tag names such as accent and muted for colors. lines assembles a title row and body lines,
 * measures each by visible width (tags removed, escapes counted once), picks one inner width and
 * pads every row to it inside the frame. Every caller-supplied value is trimmed, truncated and
 * escaped before composing so its angle brackets show as text. updateLine relies on isNewer, which
 * compares dotted numeric versions.
 */
package com.renlaza.speawaysdk.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the license-status card and decides whether an update line is due,
 * both as pure MiniMessage composition.
 *
 * <p>The card is plain text in a box ({@code │} borders).
 */
public final class LicenseCard {

    /**
     * Visible column limits for the content between the borders; a line wider than the maximum
     * gets no padding.
     */
    private static final int MIN_INNER_WIDTH = 44;
    private static final int MAX_INNER_WIDTH = 72;
    private static final int MAX_NAME = 28;
    private static final int MAX_BUYER = 32;

    /** An unescaped MiniMessage tag. */
    private static final Pattern TAG = Pattern.compile("(?<!\\\\)<[^<>]*>");

    private LicenseCard() {
        throw new AssertionError("LicenseCard is a static utility");
    }

    /** Card variants: an activated license vs. a development build. */
    public enum State {
        /** The license is activated. */
        ACTIVE,
        /** Development build - the licence is not checked. */
        DEV
    }

    /**
     * The card as MiniMessage lines, including the frame and the title line;
     * the content widens to the longest line, within 44..72 visible columns.
     */
    public static @NotNull List<String> lines(@NotNull String pluginName,
                                              @Nullable String pluginVersion,
                                              @Nullable String release,
                                              @Nullable String buyerName,
                                              @NotNull State state) {
        // Truncating before escaping means MAX_NAME counts raw characters and an escape sequence
        // is never cut in half.
        String name = "<white><bold>" + escape(truncate(plain(pluginName, "Plugin"), MAX_NAME)) + "</bold></white>";
        String brand = "<accent>Lumacor</accent>";
        // A DEV card always shows DEV whatever the release; an ACTIVE card with a null or blank
        // release shows no build tag.
        String build = state == State.DEV ? "DEV" : release;
        String versionLine = "<muted>v" + escape(plain(pluginVersion, "?")) + "</muted>"
                + (build == null || build.isBlank() ? "" : "  <faint>" + escape(build.trim().toUpperCase(Locale.ROOT)) + "</faint>");

        List<String> body = new ArrayList<>();
        body.add(versionLine);
        body.add("");
        if (state == State.DEV) {
            body.add("<warn>⚠ Dev build</warn> <muted>— the licence is not checked.</muted>");
        } else {
            if (buyerName != null && !buyerName.isBlank()) {
                body.add("<muted>Licensed to:</muted> <primary>" + escape(truncate(buyerName.trim(), MAX_BUYER)) + "</primary>");
            }
            body.add("<good>✔ License activated</good>");
        }

        int inner = MIN_INNER_WIDTH;
        // The title row needs the name and brand plus at least one space; e.g. a 20-column name
        // and 7-column brand need 28, still below the 44 minimum.
        inner = Math.max(inner, visible(name) + visible(brand) + 1);
        for (String line : body) {
            inner = Math.max(inner, visible(line));
        }
        inner = Math.min(inner, MAX_INNER_WIDTH);

        List<String> card = new ArrayList<>();
        // The rule is inner + 2 wide because row() puts one space on each side of the content
        // inside the borders.
        String rule = "─".repeat(inner + 2);
        card.add("<faint>┌" + rule + "┐</faint>");
        // Example: inner 44, name 10, brand 7 gives a gap of 27, pushing the brand to the right
        // edge; the floor of one keeps a space when the width was capped.
        int gap = Math.max(1, inner - visible(name) - visible(brand));
        card.add(row(name + " ".repeat(gap) + brand, inner));
        for (String line : body) {
            card.add(row(line, inner));
        }
        card.add("<faint>└" + rule + "┘</faint>");
        return card;
    }

    /**
     * The warn line pointing to the update download when {@code latest} is
     * strictly newer than {@code current}, or {@code null} otherwise.
     */
    public static @Nullable String updateLine(@NotNull String pluginName,
                                              @Nullable String current,
                                              @Nullable String latest) {
        // isNewer is false for null or blank input, so latest is non-null and non-blank past this
        // point.
        if (!isNewer(latest, current)) {
            return null;
        }
        return "<warn>⬆ <white>" + escape(pluginName) + "</white> <text>" + escape(latest.trim())
                + " is available; this server runs " + escape(plain(current, "?"))
                + ". Please download the update from <accent>lumacor.example</accent>.</text></warn>";
    }

    /** Numeric dotted-version comparison ({@code v} prefix and pre-release tags ignored). */
    public static boolean isNewer(@Nullable String latest, @Nullable String current) {
        if (latest == null || latest.isBlank() || current == null || current.isBlank()) {
            return false;
        }
        int[] latestParts = numbers(latest);
        int[] currentParts = numbers(current);
        // Missing parts count as zero, so 1.2 equals 1.2.0; the first differing part decides, so
        // 1.10 beats 1.9 because 10 > 9.
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int l = i < latestParts.length ? latestParts[i] : 0;
            int c = i < currentParts.length ? currentParts[i] : 0;
            if (l != c) {
                return l > c;
            }
        }
        return false;
    }

    private static int[] numbers(String version) {
        // Example: "v1.4.2-beta+7" loses the leading v, then everything from the first -, + or
        // space, leaving "1.4.2".
        String core = version.trim().replaceFirst("^[vV]", "").split("[-+ ]", 2)[0];
        String[] parts = core.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Keeps only each part's leading digits, so "3rc1" becomes 3 and a part with no
            // leading digit becomes 0.
            String digits = parts[i].replaceAll("\\D.*$", "");
            // Clamp to nine digits so Integer.parseInt cannot overflow.
            numbers[i] = digits.isEmpty() ? 0
                    : Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits);
        }
        return numbers;
    }

    private static String row(String content, int inner) {
        int pad = Math.max(0, inner - visible(content));
        return "<faint>│</faint> " + content + " ".repeat(pad) + " <faint>│</faint>";
    }

    /** MiniMessage-visible width: tags are invisible, escaped angle brackets and backslashes count once. */
    static int visible(String miniMessage) {
        // Example: "<muted>a\<b</muted>" drops both tags and counts "a<b" as 3 columns.
        return TAG.matcher(miniMessage).replaceAll("")
                .replace("\\<", "<").replace("\\\\", "\\").length();
    }

    private static String plain(@Nullable String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String truncate(String value, int max) {
        // The ellipsis takes the last slot, so a cut result is exactly max characters long.
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }

    private static String escape(String literal) {
        // Backslashes are doubled first; escaping "<" first would then double the backslash it had
        // just added.
        return literal.replace("\\", "\\\\").replace("<", "\\<");
    }
}
