/*
 * One row of a game mode's island leaderboard, ranked from 1.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public record LeaderboardEntry(int rank, @NotNull UUID islandId, @NotNull UUID owner, @NotNull String name,
                               long level, long points) {
}
