/*
 * Records drawing calls as deferred steps and, when painted at a scale, turns them into one chat
 * component made of coloured text spans placed side by side by horizontal spacing moves. Each
 * public primitive or widget reads its theme colours and registers any click action at call time,
 * then appends an Op. paint replays the ops in insertion order on a fresh Painter. The Painter
 * converts logical coordinates to physical pixels and emits Parts, keeping a running pen position.
 * json returns the raw part list, while build compacts the parts, groups them by shared events and
 * appends padding lines. Click ids have the form "speawaysdk:cv/<canvas id>/<action index>", so
 * the actions list and the id must stay paired.
 */
package com.renlaza.speawaysdk.canvas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renlaza.speawaysdk.lang.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a GUI page as one {@link Component}, drawn from coloured spans and text.
 * Positioning is logical and scaled to whole pixels when the page is painted.
 */
public final class Canvas {

    /** recommended close-button slot in the canvas's top-right corner */
    public static final int CLOSE_SIZE = 12;

    /**
     * Used by Text.align and Painter.text to place a string inside the box width stored on the
     * style.
     */
    public enum Align { LEFT, CENTER, RIGHT }

    /** semantic accent for status colour; resolves against the canvas's theme */
    public enum Tone { PRIMARY, GOOD, BAD, WARN, INFO, NEUTRAL }

    /**
     * Style of a piece of text: a colour plus weight, scale and alignment.
     * Colour can be a literal ARGB value or a theme token ({@link #title()},
     * {@link #muted()}, {@link #plain()}) that the canvas resolves against its
     * theme's text colours when the component is built.
     */
    public static final class Text {
        /**
         * -1, -2 and -3 are tokens for the theme's text, muted and accent colours, turned into
         * real colours by resolve. Any other value passes through as a literal, so a literal equal
         * to one of these three values is read as the token.
         */
        int color = -1;
        boolean bold;
        boolean large;
        /**
         * Boxed so that null means not forced; textFit then picks the shadow from the theme and
         * the resolved colour.
         */
        Boolean shadow;
        Align align = Align.LEFT;
        /**
         * Only CENTER and RIGHT read this; with the default 0, RIGHT ends the text at its x and
         * CENTER centres it on x.
         */
        int boxWidth;

        /** theme text colour, normal weight, left-aligned */
        public static @NotNull Text plain() { return new Text(); }

        /** theme muted (secondary) text colour */
        public static @NotNull Text muted() { return new Text().color(-2); }

        /** the large display heading: large, not bold, in the accent */
        public static @NotNull Text title() { return new Text().large(true).bold(false).color(-3); }

        /** a bold heading in the accent colour */
        public static @NotNull Text heading() { return new Text().bold(true).color(-3); }

        public @NotNull Text color(int argb) { this.color = argb; return this; }
        public @NotNull Text bold(boolean bold) { this.bold = bold; return this; }
        public @NotNull Text large(boolean large) { this.large = large; return this; }

        /** force the drop shadow on or off; by default it is on unless a vanilla theme draws dark text */
        public @NotNull Text shadow(boolean shadow) { this.shadow = shadow; return this; }

        /** centre or right-align within the given width instead of left-aligning */
        public @NotNull Text align(@NotNull Align align, int width) {
            this.align = align;
            this.boxWidth = width;
            return this;
        }

        /**
         * textFit queues a copy, so later changes to the caller's builder cannot alter text that
         * has already been recorded.
         */
        Text copy() {
            Text copy = new Text();
            copy.color = this.color;
            copy.bold = this.bold;
            copy.large = this.large;
            copy.shadow = this.shadow;
            copy.align = this.align;
            copy.boxWidth = this.boxWidth;
            return copy;
        }
    }

    /**
     * Wraps a player callback; its position in the actions list becomes the last segment of the
     * click id.
     */
    record Action(Consumer<Player> run) {}

    /**
     * A deferred drawing step that reads only captured values, so the same canvas can be painted
     * repeatedly and at several scales.
     */
    @FunctionalInterface
    private interface Op { void draw(Painter p); }

    private final int width;
    private final int height;
    private final CanvasTheme theme;
    /**
     * Twelve hex characters of a random UUID with the dashes removed; it keeps click ids from
     * different canvases apart.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * Painted in insertion order, so later calls are emitted after, and drawn over, earlier ones.
     */
    private final List<Op> ops = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();

    private Canvas(int width, int height, CanvasTheme theme) {
        this.width = width;
        // Height is capped at 256 logical units, and Painter.prect separately clips rows to the
        // painted height and to 384 pixels; width has no cap.
        this.height = Math.min(height, 256);
        this.theme = theme;
    }

    /** a page of given logical size, drawn in the given theme */
    public static @NotNull Canvas create(int width, int height, @NotNull CanvasTheme theme) {
        return new Canvas(width, height, theme);
    }

    /** a page of given logical size, in the vanilla-inventory theme */
    public static @NotNull Canvas create(int width, int height) {
        return new Canvas(width, height, CanvasTheme.VANILLA);
    }

    public int width() { return width; }
    public int height() { return height; }
    public @NotNull CanvasTheme theme() { return theme; }
    @NotNull String id() { return id; }
    /**
     * Returns the live list that clickEvent appends to, not a copy.
     */
    @NotNull List<Action> actions() { return actions; }

    // ---- primitives ---------------------------------------------------

    public @NotNull Canvas rect(int x, int y, int w, int h, int argb) {
        return rect(x, y, w, h, argb, null, null);
    }

    public @NotNull Canvas rect(int x, int y, int w, int h, int argb, @Nullable Consumer<Player> action, @Nullable String hover) {
        // A zero or negative size records nothing and registers no action, because this check runs
        // before clickEvent.
        if (w <= 0 || h <= 0) return this;
        // Events are built now rather than at paint time, so the action index is fixed when the
        // call is made.
        JsonObject click = clickEvent(action);
        JsonObject hoverEvent = hoverEvent(hover);
        ops.add(p -> p.fill(p.box(x, y, w, h), argb, click, hoverEvent));
        return this;
    }

    /** a rectangle outline of the given thickness */
    public @NotNull Canvas frame(int x, int y, int w, int h, int thickness, int argb) {
        if (w <= 0 || h <= 0) return this;
        ops.add(p -> {
            int[] b = p.box(x, y, w, h);
            // Thickness is scaled like a length, with a floor of 1 pixel so a thin frame never
            // disappears at small scales.
            int t = Math.max(1, p.len(thickness));
            // Top and bottom bars span the full width; the side bars fit between them, so no
            // corner is drawn twice. Example: a 20×10 px box with t=2 gives rows 0–1 and 8–9, and
            // side bars 6 px tall.
            p.prect(b[0], b[1], b[2], t, argb, null, null);
            p.prect(b[0], b[1] + b[3] - t, b[2], t, argb, null, null);
            p.prect(b[0], b[1] + t, t, b[3] - 2 * t, argb, null, null);
            p.prect(b[0] + b[2] - t, b[1] + t, t, b[3] - 2 * t, argb, null, null);
        });
        return this;
    }

    /** a flat panel card with a hairline border, in the theme's panel colour */
    public @NotNull Canvas panel(int x, int y, int w, int h) {
        return panel(x, y, w, h, theme.panel());
    }

    /** a flat panel card with a hairline border, in the given fill colour */
    public @NotNull Canvas panel(int x, int y, int w, int h, int fillArgb) {
        // Vanilla themes draw no hairline border; the panel becomes a bevelled inset around the
        // same fill.
        if (theme.vanilla()) return inset(x, y, w, h, fillArgb);
        int border = theme.border();
        ops.add(p -> {
            int[] b = p.box(x, y, w, h);
            // The border fills the whole box, then the fill is painted 1 px smaller on every side
            // over it, which leaves a 1 px ring.
            p.prect(b[0], b[1], b[2], b[3], border, null, null);
            p.prect(b[0] + 1, b[1] + 1, b[2] - 2, b[3] - 2, fillArgb, null, null);
        });
        return this;
    }

    /**
     * A window frame: black hairline, a white 1-pixel bezel, then the fill.
     */
    public @NotNull Canvas window(int x, int y, int w, int h) {
        // Only vanilla themes take the theme background; every other theme gets this fixed light
        // grey.
        int fill = theme.vanilla() ? theme.background() : CanvasTheme.V_FACE;
        ops.add(p -> {
            int[] b = p.box(x, y, w, h);
            // Three nested rectangles, each painted over the last and 1 px smaller per side: black
            // ring, white ring, then the fill.
            p.prect(b[0], b[1], b[2], b[3], CanvasTheme.V_OUTLINE, null, null);
            p.prect(b[0] + 1, b[1] + 1, b[2] - 2, b[3] - 2, CanvasTheme.V_LIGHT, null, null);
            p.prect(b[0] + 2, b[1] + 2, b[2] - 4, b[3] - 4, fill, null, null);
        });
        return this;
    }

    /** a recessed area: dark top-left, light bottom-right, flat {@code fillArgb} inside */
    public @NotNull Canvas inset(int x, int y, int w, int h, int fillArgb) {
        return inset(x, y, w, h, fillArgb, null, null);
    }

    public @NotNull Canvas inset(int x, int y, int w, int h, int fillArgb, @Nullable Consumer<Player> action, @Nullable String hover) {
        JsonObject click = clickEvent(action);
        JsonObject hoverEvent = hoverEvent(hover);
        // Dark 0x373737 along the top-left and white along the bottom-right make the area look
        // sunken; raised swaps the two.
        ops.add(p -> p.bevel(p.box(x, y, w, h), fillArgb, CanvasTheme.V_DARK, CanvasTheme.V_LIGHT, click, hoverEvent));
        return this;
    }

    /**
     * A vanilla raised control: a highlight on the top-left and a shadow on the
     * bottom-right, around {@code fillArgb}.
     */
    public @NotNull Canvas raised(int x, int y, int w, int h, int fillArgb, @Nullable Consumer<Player> action, @Nullable String hover) {
        JsonObject click = clickEvent(action);
        JsonObject hoverEvent = hoverEvent(hover);
        // Same bevel as inset with light and dark swapped, so the control looks raised.
        ops.add(p -> p.bevel(p.box(x, y, w, h), fillArgb, CanvasTheme.V_LIGHT, CanvasTheme.V_DARK, click, hoverEvent));
        return this;
    }

    /**
     * A well: a black hairline ring around a flat {@code fillArgb} inside.
     */
    public @NotNull Canvas well(int x, int y, int w, int h, int fillArgb) {
        // Black fills the whole box, then the fill covers all but a 1 px ring.
        ops.add(p -> {
            int[] b = p.box(x, y, w, h);
            p.prect(b[0], b[1], b[2], b[3], CanvasTheme.V_OUTLINE, null, null);
            p.prect(b[0] + 1, b[1] + 1, b[2] - 2, b[3] - 2, fillArgb, null, null);
        });
        return this;
    }

    /** one item-sized slot (18×18) holding a pixel icon at cell size 2, inset by a pixel */
    public @NotNull Canvas slotIcon(int x, int y, int @NotNull [] @NotNull [] grid,
                                    @Nullable Consumer<Player> action, @Nullable String hover) {
        // The slot's click and hover go on the inset background only; the icon pixels carry no
        // events.
        inset(x, y, 18, 18, CanvasTheme.V_SLOT, action, hover);
        // Offset by 1 unit with cells of 2 units, an 8×8 grid exactly fills the 16×16 interior of
        // the 18×18 slot.
        return pixels(x + 1, y + 1, 2, grid);
    }

    /**
     * A divider line. In vanilla mode it is a dark/light pair; otherwise a
     * single hairline in the border colour.
     */
    public @NotNull Canvas divider(int x, int y, int w) {
        // Theme values are read at call time and captured, so the op needs no reference back to
        // the theme.
        boolean vanilla = theme.vanilla();
        int border = theme.border();
        ops.add(p -> {
            int px = p.pos(x);
            // The width comes from the two rounded edges, with a floor of 1 px so a very short
            // divider still shows.
            int pw = Math.max(1, p.pos(x + w) - px);
            int py = p.pos(y);
            if (vanilla) {
                p.prect(px, py, pw, 1, 0x8B8B8B, null, null);
                p.prect(px, py + 1, pw, 1, 0xFFFFFF, null, null);
            } else {
                p.prect(px, py, pw, 1, border, null, null);
            }
        });
        return this;
    }

    /** a fill bar tracking a 0..1 fraction */
    public @NotNull Canvas bar(int x, int y, int w, int h, double fraction, int fillArgb) {
        // The fraction is clamped before capture: 1.4 draws a full bar and -0.2 draws an empty
        // one.
        double clamped = Math.max(0.0, Math.min(1.0, fraction));
        boolean vanilla = theme.vanilla();
        int panelAlt = theme.panelAlt();
        ops.add(p -> {
            int[] b = p.box(x, y, w, h);
            if (vanilla) {
                p.bevel(b, CanvasTheme.V_SLOT, CanvasTheme.V_DARK, CanvasTheme.V_LIGHT, null, null);
                // The fill stays inside the 1 px bevel. Example: a 50 px box at 0.5 fills round(48
                // × 0.5) = 24 px.
                p.prect(b[0] + 1, b[1] + 1, (int) Math.round((b[2] - 2) * clamped), b[3] - 2, fillArgb, null, null);
            } else {
                p.prect(b[0], b[1], b[2], b[3], panelAlt, null, null);
                // Without a bevel the fill starts at the box edge over the panelAlt track.
                // Example: 50 px at 0.5 fills 25 px.
                p.prect(b[0], b[1], (int) Math.round(b[2] * clamped), b[3], fillArgb, null, null);
            }
        });
        return this;
    }

    /** a filled single-line badge in the given colour */
    public @NotNull Canvas badge(int x, int y, @NotNull String text, int fillArgb) {
        // The folded string is both measured and drawn, so the width always matches the text that
        // is shown.
        String fitted = CanvasFonts.fold(text);
        // The text starts 4 units in (x + 4), and the +7 leaves 3 units after it; badgeWidth
        // repeats this formula and must stay in step.
        int w = CanvasFonts.width(fitted, false, false) + 7;
        if (theme.vanilla()) {
            // The vanilla badge is 12 units tall, a pale inset with dark unshadowed text; other
            // themes use an 11-unit flat strip.
            inset(x, y, w, 12, vanillaFill(fillArgb));
            return text(x + 4, y + 2, fitted, Text.plain().color(CanvasTheme.V_INK).shadow(false));
        }
        // Draws a darkened backing, then a 2-unit stripe in the full colour on the left, then
        // tinted text over both.
        rect(x, y, w, 11, CanvasTheme.shade(fillArgb, 0.45));
        rect(x, y, 2, 11, fillArgb);
        return text(x + 4, y + 2, fitted, Text.plain().color(CanvasTheme.tint(fillArgb, 0.35)).shadow(false));
    }

    /** total width of a {@link #badge} holding this text, padding included */
    public static int badgeWidth(@NotNull String text) {
        return CanvasFonts.width(CanvasFonts.fold(text), false, false) + 7;
    }

    /** how a {@link #badge} colour reads inside a vanilla well: pale, yet on-tone */
    public static int vanillaFill(int argb) {
        // Mixes the colour half-way with the 0xB4B4B4 grey through CanvasTheme.mix.
        return CanvasTheme.mix(argb, 0xB4B4B4, 0.5);
    }

    /**
     * A pixel-art grid painted as plain coloured spans; equal neighbouring cells
     * in a row are drawn as one span.
     *
     * @param grid rows of ARGB cells; 0 alpha = transparent
     */
    public @NotNull Canvas pixels(int x, int y, int cell, int @NotNull [] @NotNull [] grid) {
        // Each row is cloned, so editing the caller's array later cannot change the queued
        // drawing.
        int[][] rows = new int[grid.length][];
        for (int r = 0; r < grid.length; r++) rows[r] = grid[r].clone();
        ops.add(p -> {
            for (int r = 0; r < rows.length; r++) {
                int[] cols = rows[r];
                int top = p.pos(y + r * cell);
                // The row height comes from rounded edges with a floor of 1 px, so rows meet
                // without gaps or overlaps. Example: at factor 1.5 with cell 1, row 0 covers
                // pixels 0–1 and row 1 covers pixel 2.
                int h = Math.max(top + 1, p.pos(y + (r + 1) * cell)) - top;
                for (int c = 0; c < cols.length; ) {
                    int color = cols[c];
                    int run = 1;
                    while (c + run < cols.length && cols[c + run] == color) run++;
                    // Cells with zero alpha are skipped; any non-zero alpha is drawn, and only the
                    // RGB bits are passed on.
                    if (((color >>> 24) & 0xff) > 0) {
                        int left = p.pos(x + c * cell);
                        int w = Math.max(left + 1, p.pos(x + (c + run) * cell)) - left;
                        p.prect(left, top, w, h, color & 0xFFFFFF, null, null);
                    }
                    c += run;
                }
            }
        });
        return this;
    }

    // ---- text ---------------------------------------------------------

    public @NotNull Canvas text(int x, int y, @NotNull String text, @NotNull Text style) {
        return text(x, y, text, style, null, null);
    }

    public @NotNull Canvas text(int x, int y, @NotNull String text, @NotNull Text style,
                                @Nullable Consumer<Player> action, @Nullable String hover) {
        // Integer.MAX_VALUE is the sentinel Painter.text checks to skip ellipsizing, so plain text
        // is never clipped.
        return textFit(x, y, text, Integer.MAX_VALUE, style, action, hover);
    }

    /** text clipped to {@code maxWidth} with an ellipsis rather than wrapped */
    public @NotNull Canvas textFit(int x, int y, @NotNull String text, int maxWidth, @NotNull Text style) {
        return textFit(x, y, text, maxWidth, style, null, null);
    }

    public @NotNull Canvas textFit(int x, int y, @NotNull String text, int maxWidth, @NotNull Text style,
                                   @Nullable Consumer<Player> action, @Nullable String hover) {
        String folded = CanvasFonts.fold(text);
        // Text that folds to nothing records no op and registers no action.
        if (folded.isEmpty()) return this;
        Text resolved = style.copy();
        int color = resolve(resolved.color);
        // A forced shadow wins. Otherwise non-vanilla themes always shadow, and vanilla themes
        // shadow only light text whose luminance is above 0.6.
        boolean shadow = resolved.shadow != null ? resolved.shadow
                : !theme.vanilla() || CanvasTheme.luminance(color) > 0.6;
        JsonObject click = clickEvent(action);
        JsonObject hoverEvent = hoverEvent(hover);
        // The op captures the resolved copy and the resolved colour, so the theme tokens are
        // settled at call time.
        ops.add(p -> p.text(x, y, folded, maxWidth, resolved, color, shadow, click, hoverEvent));
        return this;
    }

    /** resolves a theme token against this canvas's theme */
    private int resolve(int color) {
        // Maps the three style tokens to theme colours; every other value is treated as a literal
        // ARGB colour.
        return switch (color) {
            case -1 -> theme.text();
            case -2 -> theme.muted();
            case -3 -> theme.accent();
            default -> color;
        };
    }

    /** the theme colour for a semantic tone */
    public int toneColor(@NotNull Tone tone) {
        return switch (tone) {
            case PRIMARY -> theme.accent();
            case GOOD -> theme.good();
            case BAD -> theme.bad();
            case WARN -> theme.warn();
            case INFO -> theme.info();
            // NEUTRAL has no status colour of its own and uses the border colour.
            case NEUTRAL -> theme.border();
        };
    }

    // ---- widgets ------------------------------------------------------

    /**
     * A button in the given tone: a flat tinted fill with a 2px left status
     * rail. {@code Tone.NEUTRAL} renders as the quiet grey variant.
     */
    public @NotNull Canvas button(int x, int y, int w, int h, @NotNull String label, @NotNull Tone tone,
                                  @Nullable Consumer<Player> action, @Nullable String hover) {
        if (theme.vanilla()) return vanillaButton(x, y, w, h, label, tone, false, action, hover);
        // NEUTRAL uses the flat panelAlt fill; other tones use their colour shaded by 0.35.
        int fill = tone == Tone.NEUTRAL ? theme.panelAlt() : CanvasTheme.shade(toneColor(tone), 0.35);
        int rail = tone == Tone.NEUTRAL ? theme.border() : toneColor(tone);
        // The body, the 2-unit darker bottom strip and the left rail all carry the same action.
        // Because clickEvent reuses an existing index, they share one click id and can later group
        // under one parent.
        rect(x, y, w, h - 2, fill, action, hover);
        rect(x, y + h - 2, w, 2, CanvasTheme.shade(fill, 0.4), action, hover);
        rect(x, y, 2, h - 2, rail, action, hover);
        int text = tone == Tone.NEUTRAL ? theme.text() : CanvasTheme.tint(rail, 0.55);
        // The label is centred vertically in the body above the strip, on an 8-unit line. Example:
        // h = 20 gives an offset of (20 − 2 − 8) / 2 = 5.
        label(x + 2, y + Math.max(0, (h - 2 - 8) / 2), w - 2, label, text, true, action, hover);
        return this;
    }

    /** a button that does nothing — greyed label, no click event */
    public @NotNull Canvas buttonDisabled(int x, int y, int w, int h, @NotNull String label, @Nullable String hover) {
        if (theme.vanilla()) {
            // Only hover is passed here, so clickEvent is never called and no action is
            // registered.
            inset(x, y, w, h, theme.background(), null, hover);
            label(x, y + Math.max(0, (h - 8) / 2), w, label, 0x8B8B8B, false, null, hover);
            return this;
        }
        rect(x, y, w, h, theme.panelAlt(), null, hover);
        label(x, y + Math.max(0, (h - 8) / 2), w, label, theme.muted(), false, null, hover);
        return this;
    }

    /** a toggle in its on state */
    public @NotNull Canvas buttonSelected(int x, int y, int w, int h, @NotNull String label, @NotNull Tone tone,
                                          @Nullable Consumer<Player> action, @Nullable String hover) {
        // Only vanilla themes draw a distinct selected state; other themes draw the normal button.
        return theme.vanilla()
                ? vanillaButton(x, y, w, h, label, tone, true, action, hover)
                : button(x, y, w, h, label, tone, action, hover);
    }

    /**
     * A vanilla-style button: raised when idle, inset and slightly darker when
     * selected, with the label shifted by a pixel in the selected state.
     */
    private @NotNull Canvas vanillaButton(int x, int y, int w, int h, @NotNull String label, @NotNull Tone tone,
                                          boolean selected, @Nullable Consumer<Player> action, @Nullable String hover) {
        // NEUTRAL uses a fixed light grey; other tones use their pale vanillaFill form.
        int fill = tone == Tone.NEUTRAL ? 0xA8A8A8 : vanillaFill(toneColor(tone));
        // Selected buttons swap the raised bevel for an inset one and darken the fill by 0.12.
        if (selected) inset(x, y, w, h, CanvasTheme.shade(fill, 0.12), action, hover);
        else raised(x, y, w, h, fill, action, hover);
        int shift = selected ? 1 : 0;
        // In the selected state the label moves 1 unit right and down, so it reads as pressed.
        label(x + shift, y + Math.max(0, (h - 8) / 2) + shift, w, label, CanvasTheme.V_INK, true, action, hover);
        return this;
    }

    /**
     * Single centred line, clipped to the box with an ellipsis when it does not fit.
     * Bold steps down to regular when the bold text would not fit.
     */
    private void label(int x, int y, int w, String text, int color, boolean bold,
                       @Nullable Consumer<Player> action, @Nullable String hover) {
        String fitted = CanvasFonts.fold(text);
        // Returns before clickEvent, so an empty label registers no action.
        if (fitted.isEmpty()) return;
        JsonObject click = clickEvent(action);
        JsonObject hoverEvent = hoverEvent(hover);
        ops.add(p -> p.label(x, y, w, fitted, color, bold, click, hoverEvent));
    }

    /** a square close button with an ×; closes the screen unless another action is given */
    public @NotNull Canvas closeButton(int x, int y, @Nullable Consumer<Player> action, @Nullable String hover) {
        // With no action given, the click falls back to CanvasScreen::closeFor.
        JsonObject click = clickEvent(action != null ? action : CanvasScreen::closeFor);
        JsonObject hoverEvent = hoverEvent(hover);
        boolean vanilla = theme.vanilla();
        int panelAlt = theme.panelAlt();
        int glyph = vanilla ? CanvasTheme.V_INK : theme.text();
        ops.add(p -> {
            int[] b = p.box(x, y, CLOSE_SIZE, CLOSE_SIZE);
            if (vanilla) p.bevel(b, 0xA8A8A8, CanvasTheme.V_LIGHT, CanvasTheme.V_DARK, click, hoverEvent);
            else p.prect(b[0], b[1], b[2], b[3], panelAlt, click, hoverEvent);
            // The inset is a quarter of the pixel width, but at least 2 px; the cross fills the
            // square that remains.
            int inset = Math.max(2, b[2] / 4);
            int s = b[2] - 2 * inset;
            // Draws both diagonals one pixel at a time, each pixel carrying the button's events.
            // Example: at 12 px the inset is 3, so each diagonal is 6 px long, running from (3,3)
            // to (8,8) and from (8,3) to (3,8).
            for (int i = 0; i < s; i++) {
                p.prect(b[0] + inset + i, b[1] + inset + i, 1, 1, glyph, click, hoverEvent);
                p.prect(b[0] + b[2] - inset - 1 - i, b[1] + inset + i, 1, 1, glyph, click, hoverEvent);
            }
        });
        return this;
    }

    /** a key/value row: muted key left, value right-aligned in the given colour */
    public @NotNull Canvas keyValue(int x, int y, int w, @NotNull String key, @NotNull String value, int valueArgb) {
        text(x, y, key, Text.muted());
        // The key is measured unstyled at its folded width to find where the value may begin.
        int keyWidth = CanvasFonts.width(CanvasFonts.fold(key), false, false);
        // The value box starts 6 units after the key and takes the remaining width, both for
        // clipping and for right alignment. Example: w = 100 and a 30-unit key give a 64-unit box
        // at x + 36.
        return textFit(x + keyWidth + 6, y, value, w - keyWidth - 6,
                Text.plain().color(valueArgb).align(Align.RIGHT, w - keyWidth - 6));
    }

    // ---- output -------------------------------------------------------

    /** the canvas as a flat array of parts, at scale 100 */
    public @NotNull JsonArray json() { return json(100); }

    /** the canvas as a flat array of parts, at the given scale */
    public @NotNull JsonArray json(int scale) { return paint(scale).flat(); }

    /** the physical width in pixels the canvas occupies at this scale */
    public int pixelWidth(int scale) { return (int) Math.round(width * CanvasScale.factor(scale)); }

    /** the physical height in pixels the canvas occupies at this scale */
    public int pixelHeight(int scale) { return (int) Math.round(height * CanvasScale.factor(scale)); }

    /** the width of the built body at scale 100 */
    public int bodyWidth() { return bodyWidth(100); }

    /** the width of the built body at this scale */
    public int bodyWidth(int scale) {
        // The 2 matches the pen's final move past the right edge in paint.
        return pixelWidth(scale) + 2 + 8;
    }

    /** the canvas as a self-contained component, at scale 100 */
    public @NotNull Component build() { return build(100); }

    public @NotNull Component build(int scale) {
        // Uses the compact form, which folds moves, merges same-style neighbours and groups
        // events.
        JsonArray body = paint(scale).compact();
        // trailing line breaks reserve the rows the painted image covers
        int lines = (pixelHeight(scale) + 8) / 9 + 1;
        JsonObject pad = new JsonObject();
        pad.addProperty("text", "\n".repeat(lines));
        // The padding newlines are forced into the default font, separate from the canvas fonts.
        pad.addProperty("font", "minecraft:default");
        body.add(pad);
        JsonObject line = new JsonObject();
        line.addProperty("text", "");
        // A root with empty text and shadow_color 0 holds everything under extra; Adventure's Gson
        // serializer turns the tree into a Component.
        line.addProperty("shadow_color", 0);
        line.add("extra", body);
        return GsonComponentSerializer.gson().deserializeFromTree(line);
    }

    private Painter paint(int scale) {
        // A new Painter per call resets the pen to 0 and clears the parts, so painting can be
        // repeated.
        Painter p = new Painter(CanvasScale.factor(scale), pixelHeight(scale));
        for (Op op : ops) op.draw(p);
        // end the pen two pixels past the canvas's right edge
        p.moveTo(pixelWidth(scale) + 2);
        return p;
    }

    private @Nullable JsonObject clickEvent(@Nullable Consumer<Player> action) {
        // With no action there is no click event, and nothing is added to actions.
        if (action == null) return null;
        // an action already registered keeps its index
        int index = -1;
        // Matching is by identity: passing the same Consumer instance again reuses its index,
        // while separate instances with the same behaviour each get their own entry.
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).run() == action) index = i;
        }
        if (index < 0) {
            actions.add(new Action(action));
            index = actions.size() - 1;
        }
        JsonObject click = new JsonObject();
        click.addProperty("action", "custom");
        // The id joins the canvas id and the action index; callers read the index back through
        // actions().
        click.addProperty("id", "speawaysdk:cv/" + id + "/" + index);
        click.addProperty("payload", "{}");
        return click;
    }

    /**
     * The hover string is parsed with Palette.mini(), then written back out as a JSON tree inside
     * a show_text event.
     */
    private static @Nullable JsonObject hoverEvent(@Nullable String hover) {
        if (hover == null) return null;
        JsonObject event = new JsonObject();
        event.addProperty("action", "show_text");
        event.add("value", GsonComponentSerializer.gson().serializeToTree(Palette.mini().deserialize(hover)));
        return event;
    }

    /**
     * Turns drawing calls into text parts, each placed by absolute x through
     * spacing moves from the current pen position.
     */
    private static final class Painter {
        /**
         * Physical pixels per logical unit, taken from CanvasScale.factor.
         */
        final double scale;
        final int pixelHeight;
        final List<Part> parts = new ArrayList<>();
        /**
         * The horizontal pixel position reached by all parts so far; every emitted part and every
         * moveTo must keep it accurate, or later parts land in the wrong place.
         */
        int pen; // physical px

        Painter(double scale, int pixelHeight) {
            this.scale = scale;
            this.pixelHeight = pixelHeight;
        }

        /**
         * pos places an edge and len scales a length; both round to the nearest pixel.
         */
        int pos(double logical) { return (int) Math.round(logical * scale); }
        int len(double w) { return (int) Math.round(w * scale); }

        /** logical x/y/w/h as drawn: physical x, y, width, height */
        int[] box(double x, double y, double w, double h) {
            int px = pos(x);
            int py = pos(y);
            // Width and height come from the two rounded edges, never below 1 px. Example: at
            // factor 1.5 with x = 1 and w = 1, px = 2 and pos(2) = 3, so pw = 1.
            int pw = Math.max(px + 1, pos(x + w)) - px;
            int ph = Math.max(py + 1, pos(y + h)) - py;
            return new int[]{px, py, pw, ph};
        }

        void fill(int[] b, int argb, @Nullable JsonObject click, @Nullable JsonObject hover) {
            prect(b[0], b[1], b[2], b[3], argb, click, hover);
        }

        /** a 1px bevel: {@code fill} inside, {@code dark} on top-left, {@code light} on bottom-right */
        void bevel(int[] b, int fill, int dark, int light, @Nullable JsonObject click, @Nullable JsonObject hover) {
            int x = b[0];
            int y = b[1];
            int w = b[2];
            int h = b[3];
            // The fill goes first, so the edge pixels painted after it appear on top.
            prect(x, y, w, h, fill, click, hover);
            // The dark top row stops 1 px short of the right end, and the dark left column skips
            // the first and last rows. The light bottom row and right column mirror this, leaving
            // the two corners for mid grey.
            prect(x, y, w - 1, 1, dark, click, hover);
            prect(x, y + 1, 1, h - 2, dark, click, hover);
            prect(x + 1, y + h - 1, w - 1, 1, light, click, hover);
            prect(x + w - 1, y + 1, 1, h - 2, light, click, hover);
            // the two corners where dark and light meet are drawn in mid grey
            prect(x + w - 1, y, 1, 1, 0x8B8B8B, click, hover);
            prect(x, y + h - 1, 1, 1, 0x8B8B8B, click, hover);
        }

        /**
         * A rectangle drawn as plain coloured spans, clipped to the painted height.
         *
         * Rows are peeled off in power-of-two bands, largest first, from the top.
         */
        void prect(int x, int y, int w, int h, int argb, @Nullable JsonObject click, @Nullable JsonObject hover) {
            if (w <= 0 || h <= 0) return;
            // Rows are clipped to start at pixel 0 at the top and to stop at the painted height,
            // at 384, or at y + h, whichever is lowest.
            int top = Math.max(0, y);
            int bottom = Math.min(Math.min(pixelHeight, CanvasFonts.FONT_ROWS), y + h);
            // The first band height tried is the largest power of two no greater than min(w, 128),
            // so a band is never taller than the rectangle is wide. Example: w = 20 gives k = 4, a
            // 16-row band.
            int k = 31 - Integer.numberOfLeadingZeros(Math.min(w, 128));
            int at = top;
            // Bands are taken greedily, largest first. Example: 13 rows with k = 4 give bands of
            // 8, 4 and 1.
            while (k >= 0 && at < bottom) {
                int step = 1 << k;
                while (bottom - at >= step) {
                    band(x, at, w, step, k, argb, click, hover);
                    at += step;
                }
                k--;
            }
        }

        private void band(int x, int y, int w, int step, int k, int argb, @Nullable JsonObject click, @Nullable JsonObject hover) {
            // The font is picked from the band's top row through CanvasFonts.normal.
            String font = CanvasFonts.normal(y);
            StringBuilder run = new StringBuilder();
            int covered = 0;
            // Each glyph covers step << m pixels, where m is capped by 8 − k and by the largest
            // power that still fits the remaining width. Example: step 4 and w = 20 take 16, then
            // 4, which covers all 20.
            while (w - covered >= step) {
                int m = Math.min(CanvasFonts.MAX_BAR_BIT - k, 31 - Integer.numberOfLeadingZeros((w - covered) / step));
                run.append(CanvasFonts.bar(k, m)).append(CanvasFonts.BACK);
                covered += step << m;
            }
            // The pen moves to the band's left edge, and after the run it is advanced by exactly
            // the pixels covered.
            moveTo(x);
            parts.add(new Part(run.toString(), font, argb, false, Part.NONE, click, hover));
            pen += covered;
            // A remainder narrower than one step is covered by a single square that ends at x + w
            // and overlaps pixels already drawn. Example: step 8 and w = 13 cover 8, then put a
            // square at x + 5.
            if (covered < w) {
                moveTo(x + w - step);
                parts.add(new Part(String.valueOf(CanvasFonts.square(k)) + CanvasFonts.BACK, font, argb, false, Part.NONE, click, hover));
                pen += step;
            }
        }

        void text(int x, int y, String text, int maxWidth, Text style, int color, boolean shadow,
                  @Nullable JsonObject click, @Nullable JsonObject hover) {
            // The font size comes from the large flag and the scale.
            int base = CanvasFonts.size(style.large, scale);
            String fitted = maxWidth == Integer.MAX_VALUE
                    ? text : CanvasFonts.ellipsize(text, Math.max(1, len(maxWidth)), style.bold, base);
            int w = CanvasFonts.width(fitted, style.bold, base);
            int left = pos(x);
            int span = pos(x + style.boxWidth) - left;
            // Example: left 10, span 100 and a 40 px string place CENTER text at 40 and RIGHT text
            // at 70.
            int at = switch (style.align) {
                case LEFT -> left;
                case CENTER -> left + (span - w) / 2;
                case RIGHT -> left + span - w;
            };
            put(at, pos(y), fitted, base, style.bold, color, shadow, click, hover);
        }

        /**
         * A line of text centred in its box, clipped with an ellipsis when it
         * does not fit in the box less 8 units of padding. Bold steps down to
         * regular when the bold text would not fit.
         */
        void label(int x, int y, int w, String text, int color, boolean bold,
                   @Nullable JsonObject click, @Nullable JsonObject hover) {
            int base = CanvasFonts.size(false, scale);
            int boxX = pos(x);
            int boxW = pos(x + w) - boxX;
            // Room is the box width minus 8 scaled units of padding. Example: a 60 px box at
            // factor 1 leaves 52 px.
            int room = boxW - len(8.0);
            // Bold is kept only if the whole unclipped string fits in bold; otherwise the label is
            // ellipsized in regular weight.
            bold = bold && CanvasFonts.width(text, true, base) <= room;
            String fitted = CanvasFonts.ellipsize(text, Math.max(1, room), bold, base);
            // Centred on the width of the fitted string; a string wider than the box starts left
            // of it.
            int at = boxX + (boxW - CanvasFonts.width(fitted, bold, base)) / 2;
            put(at, pos(y), fitted, base, bold, color, false, click, hover);
        }

        private void put(int x, int y, String text, int base, boolean bold, int color, boolean shadow,
                         @Nullable JsonObject click, @Nullable JsonObject hover) {
            // put must advance the pen by the measured width, because every later move is computed
            // from the pen.
            moveTo(x);
            parts.add(new Part(text, CanvasFonts.text(y, base), color, bold,
                    shadow ? Part.defaultShadow(color) : Part.NONE, click, hover));
            pen += CanvasFonts.width(text, bold, base);
        }

        void moveTo(int target) {
            // delta may be negative; CanvasFonts.spaces receives the signed distance.
            int delta = target - pen;
            if (delta != 0) {
                // Moves use the "renlaza:cv/sp" font, which isMove tests, and colour -1; they
                // carry no events.
                parts.add(new Part(CanvasFonts.spaces(delta), CanvasFonts.SPACE_FONT, -1, false, Part.NONE, null, null));
                pen = target;
            }
        }

        /** one flat part per entry */
        JsonArray flat() {
            // Every part becomes its own entry with styled=true and nested=false, so each keeps
            // its events.
            JsonArray array = new JsonArray();
            for (Part part : parts) array.add(part.json(true, false));
            return array;
        }

        /**
         * The shipped form: a move is folded into a following part that accepts
         * it, neighbouring parts of the same style merge, and runs sharing one
         * event set (with only moves between them) group under a parent with
         * empty text that carries the events.
         */
        JsonArray compact() {
            List<Part> merged = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                // A move is folded into the text of the next part when that part accepts it; the
                // result keeps the next part's style and events.
                if (part.isMove() && i + 1 < parts.size() && parts.get(i + 1).acceptsMoves()) {
                    Part next = parts.get(++i);
                    part = next.withText(part.text() + next.text());
                }
                Part last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
                // Neighbours with the same font, colour, weight, shadow and events become one
                // part. Example: consecutive bands of one colour merge into one string.
                if (last != null && last.sameStyle(part)) {
                    merged.set(merged.size() - 1, last.withText(last.text() + part.text()));
                } else {
                    merged.add(part);
                }
            }
            JsonArray array = new JsonArray();
            int i = 0;
            while (i < merged.size()) {
                Part part = merged.get(i);
                // A part with no events is emitted directly, without a group.
                if (part.click() == null && part.hover() == null) {
                    array.add(part.json(false, false));
                    i++;
                    continue;
                }
                // extend over interleaved moves up to the last part sharing the events
                int end = i;
                for (int j = i + 1; j < merged.size(); j++) {
                    Part candidate = merged.get(j);
                    if (candidate.sameEvents(part)) end = j;
                    else if (!candidate.isMove()) break;
                }
                JsonArray children = new JsonArray();
                // Children are written nested, so the events appear only once, on the parent.
                for (int j = i; j <= end; j++) children.add(merged.get(j).json(false, true));
                JsonObject run = new JsonObject();
                run.addProperty("text", "");
                if (part.click() != null) run.add("click_event", part.click());
                if (part.hover() != null) run.add("hover_event", part.hover());
                run.add("extra", children);
                array.add(run);
                i = end + 1;
            }
            return array;
        }
    }

    /** a string in one font; {@code shadow} is an ARGB shadow colour, {@link #NONE} for none set */
    private record Part(String text, String font, int color, boolean bold, int shadow,
                @Nullable JsonObject click, @Nullable JsonObject hover) {

        /** no explicit shadow colour */
        static final int NONE = 0;

        /** an opaque shadow colour at a quarter of each channel of the given colour */
        static int defaultShadow(int argb) {
            // Each channel is divided by 4 and alpha is forced opaque. Example: 0x80C040 gives
            // 0xFF203010.
            int r = ((argb >> 16) & 0xff) / 4;
            int g = ((argb >> 8) & 0xff) / 4;
            int b = (argb & 0xff) / 4;
            return 0xff000000 | (r << 16) | (g << 8) | b;
        }

        /**
         * Moves are told apart only by their font name.
         */
        boolean isMove() { return font.equals(CanvasFonts.SPACE_FONT); }

        /** whether a preceding move may be folded into this part's text */
        boolean acceptsMoves() { return !bold && !isMove() && font.startsWith("renlaza:cv/"); }

        /**
         * Gson's JsonObject compares by content, so events built by separate clickEvent calls for
         * the same index count as equal.
         */
        boolean sameEvents(Part other) {
            return Objects.equals(click, other.click) && Objects.equals(hover, other.hover);
        }

        boolean sameStyle(Part other) {
            return font.equals(other.font) && color == other.color
                    && bold == other.bold && shadow == other.shadow && sameEvents(other);
        }

        Part withText(String text) { return new Part(text, font, color, bold, shadow, click, hover); }

        /**
         * @param styled whether a part without its own shadow gets an explicit zero shadow colour
         * @param nested whether the part sits inside a group that carries the events itself
         */
        JsonObject json(boolean styled, boolean nested) {
            JsonObject object = new JsonObject();
            object.addProperty("text", text);
            object.addProperty("font", font);
            // Moves omit the colour.
            if (!isMove()) object.addProperty("color", CanvasTheme.hex(color));
            if (bold) object.addProperty("bold", true);
            // A set shadow is always written. Without one, styled output adds shadow_color 0 to
            // non-move parts and compact output leaves the key out.
            if (shadow != NONE) {
                object.addProperty("shadow_color", shadow);
            } else if (styled && !isMove()) {
                object.addProperty("shadow_color", 0);
            }
            // Nested parts leave their events to the parent group that wraps them.
            if (!nested) {
                if (click != null) object.add("click_event", click);
                if (hover != null) object.add("hover_event", hover);
            }
            return object;
        }
    }

}
