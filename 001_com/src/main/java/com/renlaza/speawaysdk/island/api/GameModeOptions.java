/*
 * The size and scoring rules of one game mode: protection radius (and its cap), member and coop
 * limits, the height islands are built at, the grid spacing between island centres and how many
 * points make one level.
 */
package com.renlaza.speawaysdk.island.api;

public record GameModeOptions(
        int protectionRadius,
        int maxProtectionRadius,
        int maxMembers,
        int maxCoops,
        int islandY,
        int spacing,
        long pointsPerLevel
) {

    public GameModeOptions {
        // Levels are points divided by pointsPerLevel, so it must be positive.
        if (pointsPerLevel <= 0) {
            throw new IllegalArgumentException("pointsPerLevel must be positive: " + pointsPerLevel);
        }
    }

    public static GameModeOptions defaults() {
        return new GameModeOptions(50, 100, 4, 2, 100, 400, 1000);
    }
}
