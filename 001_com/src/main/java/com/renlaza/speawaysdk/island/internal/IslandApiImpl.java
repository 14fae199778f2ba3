/*
 * The one IslandApi object handed to consumer plug-ins. It holds no state: each call takes the
 * running engine (or fails with UNKNOWN_GAMEMODE when none runs) and hands the work to its helper
 * ops, so the same object serves across engine starts and stops.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.api.GameModeProvider;
import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandApi;
import com.renlaza.speawaysdk.island.api.IslandCommands;
import com.renlaza.speawaysdk.island.api.IslandMembers;
import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.IslandSettings;
import com.renlaza.speawaysdk.island.api.LeaderboardEntry;
import com.renlaza.speawaysdk.island.api.TeleportResult;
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

/**
 * Package-private, so consumer plug-ins reach it only as an IslandApi.
 */
final class IslandApiImpl implements IslandApi {

    @Override
    public void registerGameMode(@NotNull GameModeProvider provider) {
        // Calls the static IslandEngine.register directly instead of going through require(), so
        // this method does not itself check for a running engine.
        IslandEngine.register(provider);
    }

    @Override
    public void unregisterGameMode(@NotNull String gameModeId) {
        IslandEngine.unregister(gameModeId);
    }

    @Override
    public @NotNull CompletableFuture<Optional<Island>> island(@NotNull UUID islandId) {
        // The engine is taken once and captured, so the later mapping uses this same engine even
        // if the engine stops or restarts before the lookup completes.
        IslandEngine engine = IslandEngine.require();
        // The lookup yields an Optional of internal island data; map turns a found island into its
        // public view through engine.view, and an empty result stays empty.
        return engine.ops.find(islandId).thenApply(found -> found.map(engine::view));
    }

    @Override
    public @NotNull CompletableFuture<Optional<Island>> islandOf(@NotNull UUID player, @NotNull String gameModeId) {
        IslandEngine engine = IslandEngine.require();
        return engine.ops.findOf(player, gameModeId).thenApply(found -> found.map(engine::view));
    }

    @Override
    public @NotNull CompletableFuture<Optional<Island>> islandNamed(@NotNull String gameModeId, @NotNull String name) {
        IslandEngine engine = IslandEngine.require();
        return engine.ops.findByName(gameModeId, name).thenApply(found -> found.map(engine::view));
    }

    @Override
    public @NotNull Optional<Island> islandAt(@NotNull Location location) {
        // map(view -> view) only widens the element type: an Optional of the view type is not an
        // Optional<Island> under Java generics, so this mapping is needed to return it.
        return IslandEngine.require().ops.islandAt(location).map(view -> view);
    }

    @Override
    public @NotNull CompletableFuture<List<LeaderboardEntry>> top(@NotNull String gameModeId, int limit) {
        // The limit is passed on as is; no range check happens here.
        return IslandEngine.require().ops.top(gameModeId, limit);
    }

    @Override
    public @NotNull CompletableFuture<Island> createIsland(@NotNull Player player, @NotNull String gameModeId,
                                                           @NotNull String templateId) {
        // thenApply(view -> view) widens the future's type to Island in the same way; the value
        // itself is unchanged.
        return IslandEngine.require().ops.create(player, gameModeId, templateId).thenApply(view -> view);
    }

    @Override
    public @NotNull CompletableFuture<Void> deleteIsland(@NotNull UUID islandId) {
        return IslandEngine.require().ops.delete(islandId);
    }

    @Override
    public @NotNull CompletableFuture<Island> resetIsland(@NotNull UUID islandId, @NotNull String templateId) {
        return IslandEngine.require().ops.reset(islandId, templateId).thenApply(view -> view);
    }

    @Override
    public @NotNull CompletableFuture<TeleportResult> teleportHome(@NotNull Player player, @NotNull String gameModeId) {
        // Teleport calls go to the engine's teleports helper rather than to ops.
        return IslandEngine.require().teleports.home(player, gameModeId);
    }

    @Override
    public @NotNull CompletableFuture<TeleportResult> visit(@NotNull Player player, @NotNull UUID islandId) {
        return IslandEngine.require().teleports.visit(player, islandId);
    }

    @Override
    public @NotNull CompletableFuture<Island> setHome(@NotNull Player player, @NotNull UUID islandId) {
        return IslandEngine.require().teleports.setHome(player, islandId).thenApply(view -> view);
    }

    @Override
    public @NotNull CompletableFuture<Island> updateSettings(@NotNull UUID islandId, @NotNull UUID actor,
                                                             @NotNull UnaryOperator<IslandSettings> change) {
        // The permission check runs inside the mutation, before the edit, against the same data
        // the edit starts from.
        return IslandEngine.require().ops.mutate(islandId, data -> {
            MemberOps.require(data, actor, IslandPermission.SETTINGS);
            // The caller's function receives the current settings, and its result replaces them
            // through the builder; the actor is used only for the permission check.
            return data.edit(builder -> builder.settings = change.apply(data.settings()));
        }).thenApply(view -> view);
    }

    @Override
    public void registerUpgrade(@NotNull UpgradeDefinition definition) {
        // Unlike game modes, upgrades go through require(), so they are registered on whichever
        // engine is running at the time of the call.
        IslandEngine.require().upgrades.register(definition);
    }

    @Override
    public void unregisterUpgrade(@NotNull String upgradeId) {
        IslandEngine.require().upgrades.unregister(upgradeId);
    }

    @Override
    public @NotNull IslandMembers members() {
        // Returns the running engine's object itself, so a caller that keeps it holds that
        // engine's instance even after the engine stops, rather than following a newly started
        // one.
        return IslandEngine.require().members;
    }

    @Override
    public @NotNull TaskRegistry tasks() {
        // Same as members: the running engine's task registry, not a wrapper that follows engine
        // restarts.
        return IslandEngine.require().tasks;
    }

    @Override
    public @NotNull IslandCommands commands() {
        return IslandEngine.require().command;
    }
}
