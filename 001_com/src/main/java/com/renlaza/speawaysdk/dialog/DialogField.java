/*
 * Describes one input of a form dialog, as a sealed interface with one record per kind: text,
 * boolean, number range and single choice. Each kind has a small builder reached through a static
 * factory; the builders start from defaults that a Paper dialog accepts as they are, so every value
 * can be passed on without checks. Renderers switch over exactly these four records.
 */
package com.renlaza.speawaysdk.dialog;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One input of a {@link FormDialog}; {@link #key()} names its value in the submitted map. */
public sealed interface DialogField permits DialogField.Text, DialogField.Bool, DialogField.Range, DialogField.Options {

    int DEFAULT_WIDTH = 200;

    @NotNull String key();

    static Text.Builder text(@NotNull String key, @NotNull String label) {
        return new Text.Builder(key, label);
    }

    static Bool.Builder bool(@NotNull String key, @NotNull String label) {
        return new Bool.Builder(key, label);
    }

    static Range.Builder range(@NotNull String key, @NotNull String label, float min, float max) {
        return new Range.Builder(key, label, min, max);
    }

    static Options.Builder options(@NotNull String key, @NotNull String label) {
        return new Options.Builder(key, label);
    }

    record Text(@NotNull String key, @NotNull String label, @NotNull String initial, int maxLength,
                boolean labelVisible, int width, @Nullable Multiline multiline) implements DialogField {

        /** Line limit and box height of a multi-line text input. */
        public record Multiline(int maxLines, int height) { }

        public static final class Builder {
            private final String key;
            private final String label;
            private String initial = "";
            private int maxLength = 32;
            private Multiline multiline;

            private Builder(String key, String label) {
                this.key = key;
                this.label = label;
            }

            public Builder initial(String initial) { this.initial = initial; return this; }
            public Builder maxLength(int maxLength) { this.maxLength = maxLength; return this; }
            public Builder multiline(int maxLines, int height) { this.multiline = new Multiline(maxLines, height); return this; }

            public DialogField build() {
                return new Text(key, label, initial, maxLength, true, DEFAULT_WIDTH, multiline);
            }
        }
    }

    record Bool(@NotNull String key, @NotNull String label, boolean initial, @NotNull String onTrue,
                @NotNull String onFalse) implements DialogField {

        public static final class Builder {
            private final String key;
            private final String label;
            private boolean initial;

            private Builder(String key, String label) {
                this.key = key;
                this.label = label;
            }

            public Builder initial(boolean initial) { this.initial = initial; return this; }

            public DialogField build() {
                return new Bool(key, label, initial, "true", "false");
            }
        }
    }

    record Range(@NotNull String key, @NotNull String label, float min, float max, @Nullable Float initial,
                 @Nullable Float step, @NotNull String labelFormat, int width) implements DialogField {

        public static final class Builder {
            private final String key;
            private final String label;
            private final float min;
            private final float max;
            private Float initial;
            private Float step;
            private String labelFormat = "%s: %s";

            private Builder(String key, String label, float min, float max) {
                this.key = key;
                this.label = label;
                this.min = min;
                this.max = max;
            }

            public Builder initial(float initial) { this.initial = initial; return this; }
            public Builder step(float step) { this.step = step; return this; }
            public Builder labelFormat(String labelFormat) { this.labelFormat = labelFormat; return this; }

            public DialogField build() {
                return new Range(key, label, min, max, initial, step, labelFormat, DEFAULT_WIDTH);
            }
        }
    }

    record Options(@NotNull String key, @NotNull String label, @NotNull List<Choice> choices, boolean labelVisible,
                   int width) implements DialogField {

        /** One choice: the id submitted, the MiniMessage shown, and whether it starts selected. */
        public record Choice(@NotNull String id, @NotNull String display, boolean initial) { }

        public static final class Builder {
            private final String key;
            private final String label;
            private final List<Choice> choices = new ArrayList<>();

            private Builder(String key, String label) {
                this.key = key;
                this.label = label;
            }

            /** Adds a choice shown as its id, not selected at first. */
            public Builder option(String id) { choices.add(new Choice(id, id, false)); return this; }

            public DialogField build() {
                return new Options(key, label, List.copyOf(choices), true, DEFAULT_WIDTH);
            }
        }
    }
}
