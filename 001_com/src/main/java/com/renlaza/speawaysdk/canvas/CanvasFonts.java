/*
 * Font and glyph helpers for text drawn on a canvas. They build font keys per row and size, map
 * shape and spacing glyphs in the private-use range to pixel advances, and measure, fold, wrap and
 * shorten text using a per-character width table. width adds up per-character widths, and wrap and
 * ellipsize rely on that to fit text into a pixel width; wrap folds its input first.
 */
package com.renlaza.speawaysdk.canvas;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CanvasFonts {
   public static final int FONT_ROWS = 384;
   public static final int MAX_Y = 255;
   static final String SPACE_FONT = "renlaza:cv/sp";
   static final char BACK = '\ue0ff';
   /**
    * These are the only sizes with text fonts; size snaps a scaled size to one of them.
    */
   static final int[] SIZES = new int[]{6, 8, 10, 12, 16, 20, 24};
   static final int MAX_BAR_BIT = 8;
   static final String TURKISH = "\u00e7\u011f\u0131\u00f6\u015f\u00fc\u00c7\u011e\u0130\u00d6\u015e\u00dc";

   private CanvasFonts() {
   }

   @NotNull
   static String normal(int y) {
      return "renlaza:cv/n" + clampY(y);
   }

   @NotNull
   static String large(int y) {
      return "renlaza:cv/l" + clampY(y);
   }

   @NotNull
   static String text(int y, int size) {
      String font;
      switch(size) {
      case 8:
         font = normal(y);
         break;
      case 16:
         font = large(y);
         break;
      default:
         // Sizes other than 8 and 16 get their own font per size and row, e.g. text(10, 12) gives
         // renlaza:cv/t12_10.
         font = "renlaza:cv/t" + size + "_" + clampY(y);
      }

      return font;
   }

   // Picks the available font size closest to the scaled base size.
   static int size(boolean large, double scale) {
      double target = (large ? 16 : 8) * scale;
      int best = SIZES[0];
      for (int candidate : SIZES) {
         // The strict comparison makes ties keep the smaller size. Example: large false and scale
         // 1.75 give target 14; 12 and 16 are both 2 away, so 12 is kept.
         if (Math.abs(candidate - target) < Math.abs(best - target)) {
            best = candidate;
         }
      }

      return best;
   }

   static int clampY(int y) {
      // Rows are limited to the FONT_ROWS range 0 to 383, so -5 gives 0 and 400 gives 383.
      return Math.max(0, Math.min(383, y));
   }

   static char square(int bit) {
      return (char)('\ue000' + bit);
   }

   static char bar(int heightBit, int lengthBit) {
      return lengthBit == 0 ? square(heightBit) : (char)('\ue100' + heightBit * 16 + lengthBit);
   }

   static int shapeAdvance(char c) {
      if (c >= '\ue000' && c <= '\ue007') {
         // A square glyph with bit k advances 2^k pixels plus one, e.g. bit 3 gives 9.
         return (1 << c - '\ue000') + 1;
      } else if (c >= '\ue100' && c <= '\ue17f') {
         // A bar advances 2^(height bit + length bit) plus one. Example: height 2 and length 3
         // give offset 35, and 1 << 5 plus 1 = 33.
         return (1 << (c - '\ue100') / 16 + (c - '\ue100') % 16) + 1;
      } else {
         // The back glyph steps one pixel left; Integer.MIN_VALUE marks any character that is not
         // a shape glyph.
         return c == BACK ? -1 : Integer.MIN_VALUE;
      }
   }

   static int shapeHeight(char c) {
      if (c >= '\ue000' && c <= '\ue007') {
         return 1 << c - '\ue000';
      } else {
         // Any character outside the square range is read as a bar, so callers must pass only
         // shape glyphs.
         return 1 << (c - '\ue100') / 16;
      }
   }

   static int moveAdvance(char c) {
      if (c >= '\uf000' && c <= '\uf00a') {
         return 1 << c - '\uf000';
      } else {
         return c >= '\uf100' && c <= '\uf10a' ? -(1 << c - '\uf100') : 0;
      }
   }

   // Builds the shortest run of power-of-two space glyphs that moves by the given amount.
   @NotNull
   static String spaces(int amount) {
      StringBuilder builder = new StringBuilder();
      int remaining = Math.abs(amount);
      int base = amount > 0 ? '\uf000' : '\uf100';

      // Works greedily from 1024 down. 13 gives the 8, 4 and 1 glyphs, amounts over 2047 repeat
      // the 1024 glyph, and zero gives an empty string.
      for(int bit = 10; bit >= 0; --bit) {
         for(; remaining >= 1 << bit; remaining -= 1 << bit) {
            builder.append((char)(base + bit));
         }
      }

      return builder.toString();
   }

   /**
    * Pixel widths at the base size 8, including the one-pixel gap; any character not listed counts
    * as 6.
    */
   public static int advance(char c) {
      int width;
      switch(c) {
      case ' ':
      case '"':
      case '(':
      case ')':
      case '*':
      case 'I':
      case '[':
      case ']':
      case 't':
      case '{':
      case '}':
      case '\u0130':
         width = 4;
         break;
      case '!':
      case '\'':
      case '.':
      case 'i':
      case '\u0131':
         width = 2;
         break;
      case ',':
      case ':':
      case ';':
      case '|':
         width = 2;
         break;
      case '<':
      case '>':
      case 'f':
      case 'k':
         width = 5;
         break;
      case '@':
      case '~':
         width = 7;
         break;
      case '`':
      case 'l':
         width = 3;
         break;
      default:
         width = 6;
      }

      return width;
   }

   public static int width(@NotNull String text, boolean bold, boolean large) {
      return width(text, bold, large ? 16 : 8);
   }

   public static int width(@NotNull String text, boolean bold, int size) {
      int total = 0;
      for (char c : text.toCharArray()) {
         // Spaces become size / 2. Other characters scale their width without the gap by size / 8,
         // round half up and add the gap back, e.g. 'a' at size 16 gives 10.5, truncated to 10,
         // plus 1 = 11. Bold adds one pixel per character.
         total += c == ' ' ? size / 2 : (int)(0.5D + (double)(advance(c) - 1) * size / 8.0D) + 1;
         if (bold) {
            ++total;
         }
      }

      return total;
   }

   // Keeps printable ASCII and Turkish letters; other characters are reduced to their ASCII base form.
   @NotNull
   public static String fold(@NotNull String text) {
      StringBuilder builder = new StringBuilder(text.length());
      for (char c : text.toCharArray()) {
         // Decomposition keeps only the ASCII parts, so é becomes e. A character with no ASCII
         // part, including a control character such as tab, is dropped entirely.
         if ((c < ' ' || c >= 127) && TURKISH.indexOf(c) < 0) {
            for (char d : Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).toCharArray()) {
               if (d >= ' ' && d < 127) {
                  builder.append(d);
               }
            }
         } else {
            builder.append(c);
         }
      }

      return builder.toString();
   }

   @NotNull
   public static List<String> wrap(@NotNull String text, int maxWidth, int maxLines) {
      List<String> lines = new ArrayList<>();
      StringBuilder line = new StringBuilder();
      // Widths are measured at size 8 without bold, whatever size the caller draws at. Consecutive
      // spaces produce empty words, which still add a space to a non-empty line.
      for (String word : fold(text).split(" ")) {
         String candidate = line.isEmpty() ? word : line + " " + word;
         if (width(candidate, false, false) <= maxWidth) {
            line = new StringBuilder(candidate);
         } else {
            if (!line.isEmpty()) {
               lines.add(line.toString());
            }

            // Words wider than a line are split across several lines.
            int cut;
            for(line = new StringBuilder(word); width(line.toString(), false, false) > maxWidth && line.length() > 1; line = new StringBuilder(line.substring(cut))) {
               // The cut moves left until the piece fits, but never below one character, so each
               // pass makes progress even when one character is wider than maxWidth. The leftover
               // part becomes the current line and can take further words.
               for(cut = line.length() - 1; cut > 1 && width(line.substring(0, cut), false, false) > maxWidth; --cut) {
               }

               lines.add(line.substring(0, cut));
            }
         }
      }

      if (!line.isEmpty()) {
         lines.add(line.toString());
      }

      if (lines.size() > maxLines) {
         List<String> trimmed = new ArrayList<>(lines.subList(0, maxLines));
         // Lines beyond maxLines are dropped, and the last kept line gets " ..." appended. It
         // keeps that ending only if it fits; otherwise ellipsize shortens it and ends it in "..".
         trimmed.set(maxLines - 1, ellipsize(trimmed.get(maxLines - 1) + " ...", maxWidth, false, false));
         return trimmed;
      } else {
         return lines;
      }
   }

   @NotNull
   public static String ellipsize(@NotNull String text, int maxWidth, boolean bold, boolean large) {
      return ellipsize(text, maxWidth, bold, large ? 16 : 8);
   }

   @NotNull
   public static String ellipsize(@NotNull String text, int maxWidth, boolean bold, int size) {
      if (width(text, bold, size) <= maxWidth) {
         return text;
      } else {
         String suffix = "..";
         // Room for kept characters is the width minus the ".." suffix. Example at size 8 with
         // maxWidth 20: ".." is 4, leaving 16, so abcdef keeps a and b (6 + 6) and stops before c
         // would reach 18, giving ab.. at width 16. If maxWidth is below the suffix width, only
         // ".." is returned.
         int available = maxWidth - width(suffix, bold, size);
         StringBuilder builder = new StringBuilder();
         int used = 0;
         for (char c : text.toCharArray()) {
            int charWidth = width(String.valueOf(c), bold, size);
            if (used + charWidth > available) {
               break;
            }

            builder.append(c);
            used += charWidth;
         }

         return builder + suffix;
      }
   }
}
