/*
 * Keeps the upgrade definitions consumer plug-ins register per game mode and changes the levels
 * islands own. A purchase goes through the island's mutate with the UPGRADE permission and raises
 * the level by one up to the definition's maximum; the price is only shown, since no economy is
 * charged. Every method that reads or changes the definitions is synchronized on the instance.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.upgrade.UpgradeDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class UpgradeOps {

    private final IslandEngine engine;
    /** Definitions keyed by id in registration order. */
    private final Map<String, UpgradeDefinition> definitions = new LinkedHashMap<>();

    UpgradeOps(@NotNull IslandEngine engine) {
        this.engine = engine;
    }

    synchronized void register(@NotNull UpgradeDefinition definition) {
        engine.requireMode(definition.gameModeId());
        if (definitions.containsKey(definition.id())) {
            throw new IllegalStateException("Upgrade already registered: " + definition.id());
        }
        definitions.put(definition.id(), definition);
    }

    synchronized void unregister(@NotNull String id) {
        definitions.remove(id);
    }

    synchronized void unregisterGameMode(@NotNull String gameModeId) {
        definitions.values().removeIf(definition -> definition.gameModeId().equals(gameModeId));
    }

    public synchronized @NotNull Optional<UpgradeDefinition> definition(@NotNull String id) {
        return Optional.ofNullable(definitions.get(id));
    }

    public synchronized @NotNull List<UpgradeDefinition> definitions(@NotNull String gameModeId) {
        List<UpgradeDefinition> list = new ArrayList<>();
        for (UpgradeDefinition definition : definitions.values()) {
            if (definition.gameModeId().equals(gameModeId)) list.add(definition);
        }
        return list;
    }

    /** Whole prices without decimals, others with two. */
    public @NotNull String formatPrice(double price) {
        return price == Math.rint(price) ? String.valueOf((long) price) : String.format(Locale.ROOT, "%.2f", price);
    }

    /** Raises the island's level of the upgrade by one. */
    public @NotNull CompletableFuture<IslandView> purchase(@NotNull Player player, @NotNull UUID islandId,
                                                           @NotNull String upgradeId) {
        UUID actor = player.getUniqueId();
        return definitionOrFail(upgradeId).thenCompose(definition -> engine.ops.mutate(islandId, data -> {
            MemberOps.require(data, actor, IslandPermission.UPGRADE);
            int level = data.upgrades().getOrDefault(upgradeId, 0);
            if (level >= definition.maxLevel()) {
                throw new IslandOperationException(IslandOperationException.Reason.REQUIREMENTS_NOT_MET);
            }
            return data.edit(builder -> builder.upgrades.put(upgradeId, level + 1));
        }));
    }

    /** Sets the owned level, within 0 and the maximum; 0 removes the upgrade. */
    public @NotNull CompletableFuture<IslandView> setLevel(@NotNull UUID islandId, @NotNull String upgradeId, int level) {
        return definitionOrFail(upgradeId).thenCompose(definition -> engine.ops.mutate(islandId, data -> {
            int target = Math.max(0, Math.min(level, definition.maxLevel()));
            return data.edit(builder -> {
                if (target == 0) builder.upgrades.remove(upgradeId);
                else builder.upgrades.put(upgradeId, target);
            });
        }));
    }

    private CompletableFuture<UpgradeDefinition> definitionOrFail(String upgradeId) {
        return definition(upgradeId).map(CompletableFuture::completedFuture).orElseGet(() ->
                CompletableFuture.failedFuture(new IslandOperationException(
                        IslandOperationException.Reason.NOT_FOUND, upgradeId)));
    }
}
