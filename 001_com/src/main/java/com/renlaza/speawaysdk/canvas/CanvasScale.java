/*
 * Keeps each player's Canvas scale percent in their persistent data container under one fixed key.
 * Reads, writes and cycling all pass through `snap`, so only the four listed percents ever come
 * out; `factor` turns one into a multiplier.
 */
package com.renlaza.speawaysdk.canvas;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/// The scale a player reads the [Canvas] at, out of four options, stored
/// on the player.
public final class CanvasScale {

    private CanvasScale() {}

    /// The four scales, in percent.
    public static final int[] PERCENTS = {75, 100, 125, 150};

    /// The scale used when a player has chosen none.
    public static final int DEFAULT = 100;

    private static final NamespacedKey KEY = new NamespacedKey("speawaysdk", "canvas_scale");

    /// The percent this player reads the Canvas at.
    public static int get(final @NotNull Player player) {
        final var stored = player.getPersistentDataContainer().get(KEY, PersistentDataType.INTEGER);
        // A missing entry reads as `DEFAULT`, and a stored value is snapped again on the way out.
        return stored == null ? DEFAULT : snap(stored);
    }

    /// A percent, snapped onto the four options whatever it carries.
    public static void set(final @NotNull Player player, final int percent) {
        player.getPersistentDataContainer().set(KEY, PersistentDataType.INTEGER, snap(percent));
    }

    /// The next scale over, wrapping past the last back to the first.
    public static int next(final int percent) {
        final var snapped = snap(percent);

        for (var i = 0; i < PERCENTS.length; i++) {
            // For example, 150 sits at index 3, and (3+1) % 4 wraps to 75.
            if (PERCENTS[i] == snapped) return PERCENTS[(i + 1) % PERCENTS.length];
        }

        return DEFAULT;
    }

    /// The option nearest the percent given, the default on a tie with it.
    public static int snap(final int percent) {
        var nearest = DEFAULT;

        for (final var option : PERCENTS) {
            // The strict comparison keeps the earlier candidate on a tie. For example, 112 stays
            // at 100 (distance 12 against 13), while 113 moves to 125.
            if (Math.abs(option - percent) < Math.abs(nearest - percent)) nearest = option;
        }

        return nearest;
    }

    /// The snapped percent as a multiplier.
    static double factor(final int percent) {
        // For example, 125 gives 1.25, and an off-list 130 snaps to 125 first.
        return snap(percent) / 100d;
    }

}
