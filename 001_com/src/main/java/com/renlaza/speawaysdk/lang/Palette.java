/*
 * Holds the current color palette as a name-to-hex map and derives from it a MiniMessage tag
 * resolver and a parser that knows those tags. install rebuilds all three from the defaults plus
 * overrides, and the accessors return whatever was last published. The three volatile fields are
 * written one after another, so a reader during an install may briefly see the new palette with
 * the old resolver or parser. Each color becomes a styling tag of the same name, and the brand tag
 * expands to a gradient over the brand stops.
 */
package com.renlaza.speawaysdk.lang;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The color scheme: a small named palette resolved to {@linkplain MiniMessage
 * MiniMessage} tags.
 *
 * <p>The default palette is fixed (see {@link #DEFAULTS}) and can be overridden
 * through a {@linkplain ColorSchemeConfig scheme file}.
 *
 * <p>Gradients are available through the {@code <brand>text</brand>} tag: the
 * gradient is {@code colors.brand-from} {@code -> (brand-mid ->)
 * colors.brand-to}, and a {@code <brand:#color>} argument appends one more
 * stop to that spectrum.
 */
public final class Palette {

    /** The default palette. */
    private static final Map<String, String> DEFAULTS = defaults();

    /**
     * Replaced as a whole by install rather than edited in place.
     */
    private static volatile Map<String, String> colors = DEFAULTS;

    private static volatile TagResolver resolver = resolverFor(DEFAULTS);

    private static volatile MiniMessage mini = miniFor(resolver);

    private Palette() {
        throw new AssertionError("Palette is a static utility");
    }

    /** The fixed default palette. */
    private static @NotNull Map<String, String> defaults() {
        Map<String, String> palette = new LinkedHashMap<>();
        palette.put("primary", "#a8c8ff");
        palette.put("accent", "#ffca3e");
        palette.put("text", "#dddddd");
        palette.put("muted", "#a7a5a5");
        palette.put("faint", "#6b6b6b");
        palette.put("good", "#a2ff4c");
        palette.put("bad", "#ec4f4f");
        palette.put("warn", "#ffdf80");
        palette.put("money", "#ffca3e");
        palette.put("rare", "#d58bff");

        // The brand gradient stops.
        palette.put("brand-from", "#a8c8ff");
        palette.put("brand-mid", "#7aa7ff");
        palette.put("brand-to", "#5b8cff");
        return palette;
    }

    /** Installs the scheme overrides over the shipped defaults; {@code null} resets to the defaults. */
    public static void install(@Nullable Map<String, String> scheme) {
        // Overrides are layered on a fresh copy of the defaults, so a scheme naming only some keys
        // keeps the rest, and each install starts from the defaults rather than from the previous
        // scheme.
        Map<String, String> palette = new LinkedHashMap<>(DEFAULTS);
        if (scheme != null) {
            scheme.forEach((key, hex) -> {
                // Null keys or values and blank hex strings are skipped, leaving the default in
                // place; keys are lowercased so hex(), which lowercases too, finds them. A value
                // that is not a valid hex color is still stored but gets no tag.
                if (key != null && hex != null && !hex.isBlank()) {
                    palette.put(key.toLowerCase(Locale.ROOT), hex.trim());
                }
            });
        }
        // Order matters: the resolver is built from the just-published palette, and the parser
        // from that resolver; Map.copyOf makes the published palette unmodifiable.
        colors = Map.copyOf(palette);
        resolver = resolverFor(colors);
        mini = miniFor(resolver);
    }

    /** Installs the palette of a {@linkplain ColorSchemeConfig scheme file}. */
    public static void install(@Nullable ColorSchemeConfig scheme) {
        install(scheme == null ? null : scheme.getColors());
    }

    /** Tag resolver for {@code <name>} colors and the {@code <brand>} gradient tag. */
    public static @NotNull TagResolver tags() {
        return resolver;
    }

    /** A MiniMessage parser that understands the palette tags. */
    public static @NotNull MiniMessage mini() {
        return mini;
    }

    /**
     * Resolves a palette color by its name ("primary", "accent", "brand-mid",
     * ...), or {@code null} when unknown.
     */
    public static @Nullable String hex(@NotNull String name) {
        // Lowercasing matches the lowercase keys stored by install, so "Primary" finds "primary".
        return colors.get(name.toLowerCase(Locale.ROOT));
    }

    /** The currently installed palette. */
    public static @NotNull Map<String, String> colors() {
        return colors;
    }

    private static @NotNull TagResolver resolverFor(@NotNull Map<String, String> palette) {
        TagResolver.Builder builder = TagResolver.builder();
        palette.forEach((name, hex) -> {
            // fromHexString yields null for strings it cannot parse, so such an entry produces no
            // tag instead of failing the whole palette; so does a name that is no valid tag name,
            // such as one with a dot or a space.
            TextColor color = TextColor.fromHexString(hex);
            if (color != null && name.matches("[!?#]?[a-z0-9_-]*")) {
                builder.tag(name, Tag.styling(color));
            }
        });
        String from = palette.getOrDefault("brand-from", "#a8c8ff");
        String mid = palette.getOrDefault("brand-mid", "");
        String to = palette.getOrDefault("brand-to", "#5b8cff");
        // With all three stops set, this gives "from:mid:to"; a blank middle stop leaves a
        // two-stop "from:to" gradient.
        String spectrum = mid.isBlank() ? from + ":" + to : from + ":" + mid + ":" + to;
        // <brand> fades the full spectrum; <brand:#color> appends that color as a final stop.
        builder.tag("brand", (queue, context) -> {
            // Only the first argument is used: <brand:#ffffff> fades through the spectrum and ends
            // on that color; further arguments are ignored.
            String stops = queue.hasNext() ? spectrum + ":" + queue.pop().value() : spectrum;
            // The gradient opening tag is inserted as text that MiniMessage parses again, so the
            // brand tag's content is rendered with the built-in gradient.
            return Tag.preProcessParsed("<gradient:" + stops + ">");
        });
        return builder.build();
    }

    private static @NotNull MiniMessage miniFor(@NotNull TagResolver tags) {
        // The palette resolver is added to the builder's existing tags, so standard tags stay
        // usable alongside palette names.
        return MiniMessage.builder().editTags(builder -> builder.resolver(tags))
                .preProcessor(s -> s.replace("</brand>", "</gradient>")).build();
    }
}
