// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

/** An ARGB colour. */
public final class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int argb) { return new Color(argb); }
    public static Color fromARGB(int alpha, int red, int green, int blue) {
        // Parts outside 0..255 are masked here (256 gives 0); Bukkit throws instead.
        return new Color((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | (blue & 255));
    }
    /**
     * High bits are dropped here; Bukkit throws instead.
     */
    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | (rgb & 0xFFFFFF)); }
    public static Color fromRGB(int red, int green, int blue) { return fromARGB(255, red, green, blue); }
    public int asARGB() { return argb; }
    public int asRGB() { return argb & 0xFFFFFF; }
    public int getAlpha() { return argb >>> 24; }
    public int getRed() { return argb >> 16 & 255; }
    public int getGreen() { return argb >> 8 & 255; }
    public int getBlue() { return argb & 255; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return "Color:[argb0x" + Integer.toHexString(argb).toUpperCase() + "]"; }
}
