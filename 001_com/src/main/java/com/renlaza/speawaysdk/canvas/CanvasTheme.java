/*
 * Holds an immutable color palette as packed 0xRRGGBB ints plus a rendering style, with two
 * ready-made instances, DARK and VANILLA. The VANILLA instance is built from the V_ constants. The
 * static helpers work on one 8-bit channel at a time and clamp their factor to 0..1. The results
 * keep only the low 24 bits, so any alpha byte in the input is dropped.
 */
package com.renlaza.speawaysdk.canvas;

import org.jetbrains.annotations.NotNull;

/**
 * A UI palette expressed as 24-bit packed RGB ints (0xRRGGBB). Use {@link #DARK} for a
 * high-contrast dark theme or {@link #VANILLA} for the Minecraft-style look.
 *
 * @param background fill for areas not covered by regions
 * @param panel      default region fill
 * @param panelAlt   alternate region fill
 * @param border     region outline
 * @param text       title and label color
 * @param muted      secondary and description color
 * @param accent     interactive color
 * @param good       success color
 * @param bad        error color
 * @param warn       warning color
 * @param info       informational color
 * @param style      rendering style of this palette
 */
public record CanvasTheme(int background, int panel, int panelAlt, int border, int text, int muted,
                          int accent, int good, int bad, int warn, int info,
                          @NotNull Style style) {

    /**
     * Canvas rendering style: FLAT or the Minecraft-style VANILLA.
     */
    public enum Style {FLAT, VANILLA}

    // Vanilla palette as flat packed colors.
    /**
     * Dialog frame face.
     */
    public static final int V_FACE = 0xC6C6C6;
    /**
     * Inventory slot face, darker than the frame face.
     */
    public static final int V_SLOT = 0x8B8B8B;
    /**
     * Bevel shadow.
     */
    public static final int V_DARK = 0x373737;
    /**
     * Bevel highlight.
     */
    public static final int V_LIGHT = 0xFFFFFF;
    /**
     * Frame outline.
     */
    public static final int V_OUTLINE = 0x000000;
    /**
     * Slot-well face.
     */
    public static final int V_WELL = 0x3D3D3D;
    /**
     * Vanilla label ink (#404040).
     */
    public static final int V_LABEL = 0x404040;
    /**
     * Vanilla title ink (#1F1F1F), near black.
     */
    public static final int V_INK = 0x1F1F1F;

    /**
     * High-contrast dark theme.
     */
    public static final CanvasTheme DARK = new CanvasTheme(
            0x14161C,      // background
            0x1D2029,      // panel
            0x252935,      // panelAlt
            0x343A4A,      // border
            0xE8EAF0,      // text
            0x8B90A3,      // muted
            0x7CC4FF,      // accent
            0x5FD38D,      // good
            0xFF5F6D,      // bad
            0xFFC857,      // warn
            0x9B8CFF,      // info
            Style.FLAT);

    /**
     * Vanilla dialog look.
     */
    public static final CanvasTheme VANILLA = new CanvasTheme(
            V_FACE,        // background
            V_FACE,        // panel
            V_SLOT,        // panelAlt
            V_DARK,        // border
            V_LABEL,       // text
            0x5E5E5E,      // muted
            0x2F5C8A,      // accent
            0x3A7A32,      // good
            0xA23C3C,      // bad
            0x94701C,      // warn
            0x4A52A0,      // info
            Style.VANILLA);

    /**
     * Creates a palette with the {@link Style#FLAT} style.
     */
    public CanvasTheme(int background, int panel, int panelAlt, int border, int text, int muted,
                       int accent, int good, int bad, int warn, int info) {
        // Palettes built without a style are FLAT.
        this(background, panel, panelAlt, border, text, muted, accent, good, bad, warn, info, Style.FLAT);
    }

    /**
     * Whether this theme uses the vanilla style.
     */
    public boolean vanilla() {
        return style == Style.VANILLA;
    }

    /**
     * Darkens a packed RGB color by the given factor; 0 is unchanged and 1 is black.
     */
    public static int shade(int rgb, double factor) {
        // Out-of-range factors are clamped, so -1 behaves as 0 and 2 as 1.
        double f = Math.max(0, Math.min(1, factor));
        // Each channel is scaled and truncated: shade(0xC6C6C6, 0.5) gives 198 × 0.5 = 99 per
        // channel, which is 0x636363.
        int r = (int) (((rgb >> 16) & 0xFF) * (1 - f));
        int g = (int) (((rgb >> 8) & 0xFF) * (1 - f));
        int b = (int) ((rgb & 0xFF) * (1 - f));
        // Only the three channels are reassembled, so the top byte of the input never survives.
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Lightens a packed RGB color toward white; 0 is unchanged and 1 is white.
     */
    public static int tint(int rgb, double factor) {
        double f = Math.max(0, Math.min(1, factor));
        // Moves each channel toward 255 by the factor and truncates: tint(0x404040, 0.5) gives 64
        // + 191 × 0.5 = 159.5, which becomes 159 (0x9F9F9F).
        int r = (int) (((rgb >> 16) & 0xFF) + (255 - ((rgb >> 16) & 0xFF)) * f);
        int g = (int) (((rgb >> 8) & 0xFF) + (255 - ((rgb >> 8) & 0xFF)) * f);
        int b = (int) ((rgb & 0xFF) + (255 - (rgb & 0xFF)) * f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Linearly interpolates two packed RGB colors; {@code t} 0 gives {@code a}, 1 gives
     * {@code b}.
     */
    public static int mix(int a, int b, double t) {
        double f = Math.max(0, Math.min(1, t));
        // Unlike shade and tint this rounds: mix(0x000000, 0xFFFFFF, 0.5) gives 127.5 per channel,
        // which rounds to 128 (0x808080).
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = (int) Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Perceptual luminance (0..1) of a packed RGB color.
     */
    public static double luminance(int rgb) {
        // The weights sum to 1, so the result stays within 0..1; V_FACE gives 198 / 255 ≈ 0.78.
        return (0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF)) / 255.0;
    }

    /**
     * Formats the low 24 bits as a hexadecimal RGB string with a leading {@code #}.
     */
    @NotNull
    public static String hex(int rgb) {
        // The mask drops any high bits, so the result is always six hex digits.
        return String.format("#%06x", rgb & 0xFFFFFF);
    }

    /**
     * @return the rendering style selected for this palette
     */
    @NotNull
    public Style style() {
        return style;
    }
}
