/*
 * Rasterizes a Canvas from its JSON text components by walking a pen left to right in Canvas
 * pixels and multiplying every coordinate by `scale` for image pixels. Each component's font key
 * picks a row, its top y and glyph size. The space font only moves the pen, designed shapes become
 * filled boxes, and other characters are drawn in a monospaced font and advanced by
 * `CanvasFonts.width`. `peakAdvance` repeats the same pen walk without drawing to find the widest
 * point reached.
 */
package com.renlaza.speawaysdk.canvas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

/// A raster of a [Canvas], drawing its shapes as filled boxes and its
/// letters with a monospaced fallback font.
public final class CanvasPreview {

    private CanvasPreview() {}

    /// One row of the Canvas fonts: its top y and its glyph size, read
    /// from the font key.
    private record FontRow(int y, int size) {
        /**
         * The key must start with "renlaza:cv/". For example, "renlaza:cv/n24" gives y 24 at size
         * 8, "renlaza:cv/l40" gives y 40 at size 16, and "renlaza:cv/x12_40" gives size 12 at y
         * 40, with the size read between the first letter and the underscore.
         */
        static FontRow of(final String font) {
            final var tail = font.substring("renlaza:cv/".length());

            return switch (tail.charAt(0)) {
                case 'n' -> new FontRow(Integer.parseInt(tail.substring(1)), 8);
                case 'l' -> new FontRow(Integer.parseInt(tail.substring(1)), 16);
                default -> {
                    // Any other row names its size and its y, split by an underscore.
                    final var under = tail.indexOf('_');
                    yield new FontRow(
                        Integer.parseInt(tail.substring(under + 1)),
                        Integer.parseInt(tail.substring(1, under))
                    );
                }
            };
        }
    }

    /// The greatest advance the flow reaches at the default scale.
    public static int peakAdvance(final @NotNull Canvas canvas) {
        return peakAdvance(canvas, CanvasScale.DEFAULT);
    }

    /// The greatest advance measured at the given scale, the spaces and the
    /// letters measured at the size [render] draws them, so the two measure
    /// the same.
    public static int peakAdvance(final @NotNull Canvas canvas, final int scale) {
        var pen = 0;
        var peak = 0;

        // The pen never resets between components, so the result is the furthest right the whole
        // flow gets, even when later advances step it back.
        for (final var element : canvas.json(scale)) {
            final var part = element.getAsJsonObject();
            final var text = part.get("text").getAsString();
            final var font = part.has("font") ? part.get("font").getAsString() : "";
            final var bold = part.has("bold") && part.get("bold").getAsBoolean();

            final var space = font.equals(CanvasFonts.SPACE_FONT);
            // The space font has no row to parse, so it gets a fixed size of 8; its characters use
            // `moveAdvance` and never read it.
            final var size = space ? 8 : FontRow.of(font).size;

            for (final char symbol : text.toCharArray()) {
                if (space) {
                    if (CanvasFonts.moveAdvance(symbol) != 0) {
                        pen += CanvasFonts.moveAdvance(symbol);
                    }
                } else if (CanvasFonts.shapeAdvance(symbol) != Integer.MIN_VALUE) {
                    pen += CanvasFonts.shapeAdvance(symbol);
                } else {
                    pen += CanvasFonts.width(String.valueOf(symbol), bold, size);
                }

                peak = Math.max(peak, pen);
            }
        }

        return peak;
    }

    /// The text as an image at the default scale. `scale` is the number of
    /// image pixels per Canvas pixel.
    public static @NotNull BufferedImage render(final @NotNull Canvas canvas, final int scale) {
        return render(canvas, scale, CanvasScale.DEFAULT);
    }

    /// The text as an image at the given Canvas scale percent. `scale` is
    /// the number of image pixels per Canvas pixel.
    public static @NotNull BufferedImage render(
        final @NotNull Canvas canvas, final int scale, final int zoom
    ) {
        // The image size comes from the Canvas at `zoom`, times `scale`. For example, a 100 by 20
        // Canvas at scale 3 gives a 300 by 60 image.
        final var image = new BufferedImage(
            canvas.pixelWidth(zoom) * scale, canvas.pixelHeight(zoom) * scale,
            BufferedImage.TYPE_INT_RGB
        );
        final var graphics = image.createGraphics();

        // Unsmoothed text, to keep the pixel look.
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Filled first, because a `TYPE_INT_RGB` image has no transparency and the shapes and
        // letters draw over this background.
        graphics.setColor(new Color(0x0C0D10));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());

        var pen = 0;

        for (final var element : canvas.json(zoom)) {
            final var part = element.getAsJsonObject();
            final var text = part.get("text").getAsString();
            final var font = part.has("font") ? part.get("font").getAsString() : "";
            final var color = part.has("color")
                ? Color.decode(part.get("color").getAsString())
                : Color.WHITE;
            final var bold = part.has("bold") && part.get("bold").getAsBoolean();

            // The space font prints nothing and only moves the pen.
            if (font.equals(CanvasFonts.SPACE_FONT)) {
                for (final char symbol : text.toCharArray()) {
                    if (CanvasFonts.moveAdvance(symbol) != 0) pen += CanvasFonts.moveAdvance(symbol);
                }

                continue;
            }

            final var row = FontRow.of(font);
            final var cell = row.size;
            final var top = row.y;

            graphics.setColor(color);
            // The fallback font at seven eighths of the row size.
            graphics.setFont(new Font(Font.MONOSPACED, bold ? Font.BOLD : Font.PLAIN, Math.max(1, cell * 7 / 8) * scale));

            for (final char symbol : text.toCharArray()) {
                // A designed shape is drawn as a filled box one pixel narrower
                // than its advance.
                final int advance = CanvasFonts.shapeAdvance(symbol);
                if (advance > 0) {
                    // For example, an advance of 5 draws a box 4 Canvas pixels wide and moves the
                    // pen 5, leaving a one-pixel gap.
                    final var span = advance - 1;
                    final var height = CanvasFonts.shapeHeight(symbol);
                    graphics.fillRect(pen * scale, top * scale, span * scale, height * scale);
                    pen += advance;
                } else if (advance == -1) {
                    // -1 steps the pen back one pixel.
                    pen--;
                } else {
                    // Spaces only advance the pen.
                    if (symbol != ' ') graphics.drawString(String.valueOf(symbol), pen * scale, (top + cell * 7 / 8) * scale);
                    pen += CanvasFonts.width(String.valueOf(symbol), bold, cell);
                }
            }
        }

        graphics.dispose();
        return image;
    }

}
