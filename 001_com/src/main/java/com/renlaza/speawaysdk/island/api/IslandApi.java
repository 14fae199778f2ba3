/*
 * The island engine as consumer plug-ins see it. Game modes are registered here (on the main
 * thread); the first registration starts the engine and the last unregistration stops it. Island
 * operations answer with futures that fail with IslandOperationException.
 */
package com.renlaza.speawaysdk.island.api;

import com.renlaza.speawaysdk.island.api.task.TaskRegistry;
import com.renlaza.speawaysdk.island.api.upgrade.UpgradeDefinition;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface IslandApi {

    /**
     * @throws IllegalArgumentException for a bad id or a provider without templates
     * @throws IllegalStateException off the main thread or for an id registered twice
     */
    void registerGameMode(@NotNull GameModeProvider provider);

    void unregisterGameMode(@NotNull String gameModeId);

    @NotNull CompletableFuture<Optional<Island>> island(@NotNull UUID islandId);

    @NotNull CompletableFuture<Optional<Island>> islandOf(@NotNull UUID player, @NotNull String gameModeId);

    /** The island of a game mode by its name, ignoring case. */
    @NotNull CompletableFuture<Optional<Island>> islandNamed(@NotNull String gameModeId, @NotNull String name);

    /** The island whose protection area holds the location, on this server. */
    @NotNull Optional<Island> islandAt(@NotNull Location location);

    @NotNull CompletableFuture<List<LeaderboardEntry>> top(@NotNull String gameModeId, int limit);

    @NotNull CompletableFuture<Island> createIsland(@NotNull Player player, @NotNull String gameModeId,
                                                    @NotNull String templateId);

    @NotNull CompletableFuture<Void> deleteIsland(@NotNull UUID islandId);

    @NotNull CompletableFuture<Island> resetIsland(@NotNull UUID islandId, @NotNull String templateId);

    @NotNull CompletableFuture<TeleportResult> teleportHome(@NotNull Player player, @NotNull String gameModeId);

    @NotNull CompletableFuture<TeleportResult> visit(@NotNull Player player, @NotNull UUID islandId);

    /** Makes the player's position the island's home; the player must stand on it. */
    @NotNull CompletableFuture<Island> setHome(@NotNull Player player, @NotNull UUID islandId);

    /** Changes the settings when {@code actor} holds the SETTINGS permission. */
    @NotNull CompletableFuture<Island> updateSettings(@NotNull UUID islandId, @NotNull UUID actor,
                                                      @NotNull UnaryOperator<IslandSettings> change);

    void registerUpgrade(@NotNull UpgradeDefinition definition);

    void unregisterUpgrade(@NotNull String upgradeId);

    @NotNull IslandMembers members();

    @NotNull TaskRegistry tasks();

    @NotNull IslandCommands commands();
}
