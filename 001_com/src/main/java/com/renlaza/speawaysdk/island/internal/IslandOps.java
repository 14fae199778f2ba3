/*
 * Coordinates island operations for the engine. Lookups read through the shared cache and fall
 * back to the repository. Alongside them sit a generic optimistic-locking mutation and the create,
 * delete, reset and level lifecycles. Each lifecycle entry point loads the island and runs its
 * local variant when this server hosts it; otherwise it sends a bus request to the host, whose
 * handlers from registerBusHandlers call those same local variants. Local work alternates between
 * database futures and main-thread steps through Sync, and per-island locks serialise mutate,
 * delete and reset. Statistics changes live in the cache, are marked in a dirty set and are
 * written in batches by flushStats.
 */
package com.renlaza.speawaysdk.island.internal;

import com.google.gson.JsonObject;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.IslandOperationException.Reason;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.IslandTemplate;
import com.renlaza.speawaysdk.island.api.LeaderboardEntry;
import com.renlaza.speawaysdk.island.api.event.IslandCreateEvent;
import com.renlaza.speawaysdk.island.api.event.IslandDeleteEvent;
import com.renlaza.speawaysdk.island.api.event.IslandDeleteNetworkEvent;
import com.renlaza.speawaysdk.island.api.event.IslandInviteNetworkEvent;
import com.renlaza.speawaysdk.island.api.event.IslandLevelCalculatedEvent;
import com.renlaza.speawaysdk.island.api.event.IslandMemberJoinNetworkEvent;
import com.renlaza.speawaysdk.island.api.event.IslandMemberLeaveNetworkEvent;
import com.renlaza.speawaysdk.island.api.event.IslandNetworkEvent;
import com.renlaza.speawaysdk.island.api.event.IslandPreCreateEvent;
import com.renlaza.speawaysdk.island.api.event.IslandResetEvent;
import com.renlaza.speawaysdk.island.api.event.IslandRoleChangeNetworkEvent;
import com.renlaza.speawaysdk.island.internal.config.IslandEngineConfig;
import com.renlaza.speawaysdk.island.internal.model.IslandData;
import com.renlaza.speawaysdk.island.internal.network.MessageBus;
import com.renlaza.speawaysdk.island.internal.network.ServerDirectory;
import com.renlaza.speawaysdk.island.internal.storage.IslandRepository;
import com.renlaza.speawaysdk.island.internal.world.LevelCalculator;
import com.renlaza.speawaysdk.island.internal.world.RegionClearer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Island lookups, lifecycle operations, statistics and the cross-server protocol. */
public final class IslandOps {

    private final IslandEngine engine;
    /**
     * The blocks-per-tick value is read from the configuration once, here, and kept by this
     * clearer for all later clear calls.
     */
    private final RegionClearer clearer;
    /**
     * Created with the engine's worker, so the point counting in recalculateLocal is handed to
     * that worker rather than done inline.
     */
    private final LevelCalculator levels;

    /**
     * Ids whose cached level, points or last-active time differ from the stored row. It is a
     * concurrent set, so marks added by touch, adjustPoints and recalculateLocal can interleave
     * with the drain in flushStats.
     */
    private final Set<UUID> dirtyStats = ConcurrentHashMap.newKeySet();
    /**
     * Epoch-millis time before which a cooldown-enforced recalculation of that island is refused.
     * It is held in memory on the server that runs recalculateLocal, so each host keeps its own
     * cooldowns.
     */
    private final Map<UUID, Long> levelCooldowns = new ConcurrentHashMap<>();

    IslandOps(@NotNull IslandEngine engine) {
        this.engine = engine;
        this.clearer = new RegionClearer(engine.plugin, engine.config.gameplay().clearBlocksPerTick());
        this.levels = new LevelCalculator(engine.worker);
    }

    // ── lookup helpers ─────────────────────────────────────────────────────────────────────────

    /** True when the island's host is this server and its game mode is hosted here. */
    public boolean hostedHere(@NotNull IslandData data) {
        // An island whose game mode is not registered on this server counts as not hosted here,
        // because the empty Optional falls back to false.
        return data.hostServer().equals(engine.serverId())
                && engine.mode(data.gameModeId()).map(RegisteredMode::hosted).orElse(false);
    }

    @NotNull
    public CompletableFuture<Optional<IslandData>> find(@NotNull UUID id) {
        // A cache hit returns without touching the database. On a miss, the loaded row is stored
        // with its hosted flag, and the caller receives the instance returned by cache.put.
        Optional<IslandData> cached = engine.cache.get(id);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }
        return engine.db.async(c -> engine.repository.findById(c, id))
                .thenApply(found -> found.map(d -> engine.cache.put(d, hostedHere(d))));
    }

    @NotNull
    public CompletableFuture<Optional<IslandData>> findOf(@NotNull UUID member, @NotNull String gameModeId) {
        // The member index can point at an island the member has since left, so the cached entry
        // is returned only if it still lists the member. Otherwise the repository is asked
        // directly.
        Optional<UUID> islandId = engine.cache.memberIsland(member, gameModeId);
        if (islandId.isPresent()) {
            Optional<IslandData> cached = engine.cache.get(islandId.get());
            if (cached.isPresent() && cached.get().members().containsKey(member)) {
                return CompletableFuture.completedFuture(cached);
            }
        }
        return engine.db.async(c -> engine.repository.findByMember(c, member, gameModeId))
                .thenApply(found -> found.map(d -> engine.cache.put(d, hostedHere(d))));
    }

    /** Synchronous, cache-only version of {@link #findOf}. */
    @NotNull
    public Optional<IslandData> cachedOf(@NotNull UUID member, @NotNull String gameModeId) {
        // Never touches the database; it is empty when the index has no entry, the island is not
        // cached, or the member is no longer listed.
        return engine.cache.memberIsland(member, gameModeId)
                .flatMap(engine.cache::get)
                .filter(data -> data.members().containsKey(member));
    }

    /** Every island {@code member} belongs to, across all game modes. */
    @NotNull
    public CompletableFuture<List<IslandData>> findAllOf(@NotNull UUID member) {
        // Always queries the database, even when some islands are cached, and refreshes the cache
        // with every row it gets back.
        return engine.db.async(c -> engine.repository.findByMember(c, member)).thenApply(islands -> {
            List<IslandData> result = new ArrayList<>(islands.size());
            for (IslandData data : islands) {
                result.add(engine.cache.put(data, hostedHere(data)));
            }
            return result;
        });
    }

    @NotNull
    public CompletableFuture<Optional<IslandData>> findByName(@NotNull String gameModeId, @NotNull String name) {
        // Always a database lookup by owner name within the mode; a found island is cached like in
        // find.
        return engine.db.async(c -> engine.repository.findByOwnerName(c, name, gameModeId))
                .thenApply(found -> found.map(d -> engine.cache.put(d, hostedHere(d))));
    }

    /** The island whose grid CELL contains {@code location}. */
    @NotNull
    public Optional<IslandData> cellAt(@NotNull Location location) {
        World world = location.getWorld();
        // A location without a world cannot belong to any island.
        if (world == null) {
            return Optional.empty();
        }
        Optional<RegisteredMode> mode = engine.modeByWorld(world);
        // Only modes hosted here are considered, because the slot lookup below reads this server's
        // cache and grid.
        if (mode.isEmpty() || !mode.get().hosted()) {
            return Optional.empty();
        }
        // A negative slot marks a position outside every grid cell, which gives an empty result.
        int slot = mode.get().grid().slotAt(location.getBlockX(), location.getBlockZ());
        return slot < 0 ? Optional.empty()
                : engine.cache.atSlot(mode.get().id(), slot);
    }

    /** The island whose PROTECTION AREA contains {@code location}, as a live view. */
    @NotNull
    public Optional<IslandView> islandAt(@NotNull Location location) {
        // A cell can be larger than the island's protection area, so a location inside the cell
        // but beyond the protection radius yields empty.
        return cellAt(location).map(engine::view).filter(view -> view.contains(location));
    }

    // ── leaderboard ────────────────────────────────────────────────────────────────────────────

    @NotNull
    public CompletableFuture<List<LeaderboardEntry>> top(@NotNull String gameModeId, int limit) {
        // Ranks follow the order in which the repository returns rows, starting at 1. Equal levels
        // still get distinct ranks, so three rows always become ranks 1, 2 and 3.
        return engine.db.async(c -> engine.repository.top(c, gameModeId, limit)).thenApply(rows -> {
            List<LeaderboardEntry> result = new ArrayList<>(rows.size());
            int rank = 1;
            for (IslandRepository.TopRow row : rows) {
                result.add(new LeaderboardEntry(rank++, row.islandId(), row.owner(),
                        row.name(), row.level(), row.points()));
            }
            return result;
        });
    }

    // ── generic mutation ───────────────────────────────────────────────────────────────────────

    /** Persists a mutation under the island lock with optimistic locking; an unchanged result is not written. */
    @NotNull
    public CompletableFuture<IslandView> mutate(@NotNull UUID islandId, @NotNull UnaryOperator<IslandData> mutation) {
        // The lock is held from the read to the cache update. The row is re-read from the database
        // rather than the cache, so the mutation starts from the stored version.
        return engine.locks.withLock(islandId, () -> engine.db.async(c -> engine.repository.findById(c, islandId))
                .thenCompose(found -> {
                    IslandData current = found.orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
                    IslandData updated = mutation.apply(current);
                    // No change is detected by identity: the mutation must return the very
                    // instance it received to skip the write, and an equal copy is still written.
                    if (updated == current) {
                        return CompletableFuture.completedFuture(engine.view(engine.cache.put(current, hostedHere(current))));
                    }
                    // A false result from update turns into CONFLICT, and then nothing is cached
                    // or announced.
                    return engine.db.transaction(c -> engine.repository.update(c, current, updated))
                            .thenApply(ok -> {
                                if (!ok) {
                                    throw new IslandOperationException(Reason.CONFLICT);
                                }
                                // The cached copy is given the next version to match the stored
                                // row; a row read at version 4 is cached as version 5.
                                IslandData saved = engine.cache.put(updated.withVersion(current.version() + 1),
                                        hostedHere(updated));
                                announceUpdate(islandId);
                                return engine.view(saved);
                            });
                }));
    }

    /** Tells every other server that this island changed — the cheap cross-server "the cache is stale". */
    void announceUpdate(@NotNull UUID islandId) {
        // The message carries only the island id; receivers reload the row from the database
        // themselves.
        JsonObject body = new JsonObject();
        body.addProperty("island", islandId.toString());
        engine.bus.broadcast("updated", body);
    }

    // ── create ─────────────────────────────────────────────────────────────────────────────────

    /**
     * Creates {@code player}'s island: checks the template permission and the pre-create event,
     * refuses when the player already has an island in this mode, then builds it — locally, or
     * on a remote host server over the bus.
     */
    @NotNull
    public CompletableFuture<IslandView> create(@NotNull Player player, @NotNull String gameModeId,
                                                @NotNull String templateId) {
        RegisteredMode mode = engine.requireMode(gameModeId);
        // An unknown template throws from create itself, while a missing permission or a cancelled
        // pre-create event is reported through the returned future.
        IslandTemplate template = mode.template(templateId).orElseThrow(
                () -> new IslandOperationException(Reason.UNKNOWN_TEMPLATE, templateId));
        // An empty permission string means the template has no restriction.
        if (!template.permission().isEmpty() && !player.hasPermission(template.permission())) {
            return CompletableFuture.failedFuture(new IslandOperationException(Reason.NO_PERMISSION));
        }
        IslandPreCreateEvent event = new IslandPreCreateEvent(player, gameModeId, template.id());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return CompletableFuture.failedFuture(new IslandOperationException(Reason.CANCELLED));
        }

        UUID owner = player.getUniqueId();
        String ownerName = player.getName();
        // Checks for an existing island before choosing a host; two concurrent creates can both
        // pass this check, and createLocal then reports the loser's insert CONFLICT as
        // ALREADY_HAS_ISLAND.
        return findOf(owner, gameModeId).thenCompose(existing -> {
            if (existing.isPresent()) {
                throw new IslandOperationException(Reason.ALREADY_HAS_ISLAND);
            }
            return chooseHost(mode);
        }).thenCompose(host -> {
            // For a remote host, the reply carries only the new island's id. find then loads it
            // from the database, since this server has not cached it yet.
            if (host.equals(engine.serverId())) {
                return createLocal(owner, ownerName, gameModeId, template.id());
            }
            JsonObject body = new JsonObject();
            body.addProperty("owner", owner.toString());
            body.addProperty("ownerName", ownerName);
            body.addProperty("mode", gameModeId);
            body.addProperty("template", template.id());
            return engine.bus.request(host, "create", body)
                    .thenCompose(reply -> find(UUID.fromString(reply.get("island").getAsString())))
                    .thenApply(found -> engine.view(found
                            .orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND))));
        });
    }

    /** Picks the host server for a new island: least players (PLAYER_COUNT) or least islands, preferring this server on ties. */
    private CompletableFuture<String> chooseHost(RegisteredMode mode) {
        String self = engine.serverId();
        // Without network mode, no server directory or island counts are consulted.
        if (!engine.config.network()) {
            // Outside of network mode there is only one server: it either hosts this mode or nobody does.
            return mode.hosted() ? CompletableFuture.completedFuture(self)
                    : CompletableFuture.failedFuture(new IslandOperationException(Reason.NO_HOST_AVAILABLE));
        }
        // Only live servers that list this mode are candidates.
        List<ServerDirectory.ServerInfo> hosts = engine.directory.liveServers().stream()
                .filter(server -> server.gameModes().contains(mode.id()))
                .toList();
        if (hosts.isEmpty()) {
            return CompletableFuture.failedFuture(new IslandOperationException(Reason.NO_HOST_AVAILABLE));
        }
        // Fewest players wins, and on a tie this server wins because false sorts before true. With
        // server A at 10 players and this server at 10, this server is picked.
        if (engine.config.networkSettings().hostSelection() == IslandEngineConfig.HostSelection.PLAYER_COUNT) {
            return CompletableFuture.completedFuture(hosts.stream()
                    .min(Comparator.comparingInt(ServerDirectory.ServerInfo::players)
                            .thenComparing(server -> !server.serverId().equals(self)))
                    .orElseThrow().serverId());
        }
        // Per-host island counts come from the database, and a candidate missing from the map
        // counts as 0. With counts {A: 3, B: 5} and this server absent, this server is chosen with
        // 0.
        return engine.db.async(c -> engine.repository.islandCountByHost(c, mode.id()))
                .thenApply(counts -> hosts.stream()
                        .min(Comparator.comparingInt(
                                        (ServerDirectory.ServerInfo s) -> counts.getOrDefault(s.serverId(), 0))
                                .thenComparing(server -> !server.serverId().equals(self)))
                        .orElseThrow().serverId());
    }

    /** Builds an island on THIS server: database row first, world second. */
    CompletableFuture<IslandView> createLocal(UUID owner, String ownerName, String gameModeId, String templateId) {
        // The whole build starts on the main thread, because the slot reservation and world access
        // below happen there.
        return Sync.mainCompose(engine.plugin, () -> {
            RegisteredMode mode = engine.requireMode(gameModeId);
            World world = mode.world();
            // A request routed here for a mode this server no longer hosts, or whose world is not
            // loaded, fails with NOT_LOCAL before any slot is taken.
            if (!mode.hosted() || world == null) {
                throw new IslandOperationException(Reason.NOT_LOCAL);
            }
            IslandTemplate template = mode.template(templateId).orElseThrow(
                    () -> new IslandOperationException(Reason.UNKNOWN_TEMPLATE, templateId));
            // The slot is reserved in memory before the insert and handed back by releaseSlot if
            // the insert fails.
            int slot = mode.reserveSlot()
                    .orElseThrow(() -> new IslandOperationException(Reason.NO_FREE_SLOT));

            int cx = mode.grid().centerX(slot);
            int cz = mode.grid().centerZ(slot);
            int y = mode.options().islandY();
            Vector homeOffset = template.homeOffset();
            long now = System.currentTimeMillis();

            // A new island starts at version 1 with level 0 and points 0, its owner as the only
            // member with role OWNER, and both timestamps set to now. The home sits at the block
            // centre plus the template offset; with cx 1000 and offset x 2, home x is 1002.5.
            IslandData fresh = new IslandData(
                    UUID.randomUUID(), gameModeId, owner, ownerName, engine.serverId(), world.getName(),
                    slot, cx, y, cz,
                    new IslandData.HomePoint(cx + 0.5 + homeOffset.getX(), y + homeOffset.getY(),
                            cz + 0.5 + homeOffset.getZ(), 0f, 0f),
                    0, 0, mode.provider().defaultSettings(), 1,
                    now, now, Map.of(owner, IslandRole.OWNER),
                    Set.of(), Set.of(), Map.of());

            Location origin = new Location(world, cx + 0.5, y, cz + 0.5);
            // The row is inserted before any block is placed, so a conflicting insert leaves the
            // world untouched.
            return engine.db.transaction(c -> {
                        engine.repository.insert(c, fresh);
                        return null;
                    }).handle((ok, error) -> {
                        // The insert failure is unwrapped; a CONFLICT is reported as
                        // ALREADY_HAS_ISLAND, and any other reason passes through unchanged.
                        if (error != null) {
                            mode.releaseSlot(slot);
                            IslandOperationException cause = IslandOperationException.unwrap(error);
                            throw cause.reason() == Reason.CONFLICT
                                    ? new IslandOperationException(Reason.ALREADY_HAS_ISLAND) : cause;
                        }
                        return null;
                    })
                    .thenCompose(ok -> Sync.mainCompose(engine.plugin, () -> template.build(origin)).handle((built, error) -> {
                        // The rollback runs in the background and the INTERNAL failure is thrown
                        // without waiting for it. The slot returns to the pool only once clearSlot
                        // has cleared the area.
                        if (error != null) {
                            engine.logger.log(Level.WARNING, "Building island " + fresh.id() + " failed", error);
                            // Roll back both the row and the world: the blocks may be half there.
                            engine.db.transaction(c -> {
                                        engine.repository.delete(c, fresh);
                                        return null;
                                    }).thenRun(() -> Sync.run(engine.plugin, () -> clearSlot(mode, fresh.slot(), cx, cz)));
                            throw new IslandOperationException(Reason.INTERNAL, "Template build failed");
                        }
                        return null;
                    }))
                    .thenCompose(ok -> Sync.main(engine.plugin, () -> {
                        // Cached with hosted set to true. The event gets the owner's Player only
                        // when they are online on this server, otherwise null.
                        IslandData cached = engine.cache.put(fresh, true);
                        IslandView view = engine.view(cached);
                        Player online = Bukkit.getPlayer(owner);
                        Bukkit.getPluginManager().callEvent(new IslandCreateEvent(view, online));
                        try {
                            // A provider exception is logged and swallowed, so the island still
                            // counts as created and the view is returned.
                            mode.provider().onIslandCreated(view, origin);
                        } catch (RuntimeException error) {
                            engine.logger.log(Level.WARNING, gameModeId + " onIslandCreated failed", error);
                        }
                        return view;
                    }));
        });
    }

    // ── delete ─────────────────────────────────────────────────────────────────────────────────

    @NotNull
    public CompletableFuture<Void> delete(@NotNull UUID islandId) {
        return find(islandId).thenCompose(found -> {
            IslandData data = found.orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
            if (hostedHere(data)) {
                return deleteLocal(islandId);
            }
            // requireAlive throws inside thenCompose, so an offline host shows up as a failed
            // future with HOST_OFFLINE.
            requireAlive(data.hostServer());
            JsonObject body = new JsonObject();
            body.addProperty("island", islandId.toString());
            // The host's reply body is empty, so it is discarded.
            return engine.bus.request(data.hostServer(), "delete", body).thenApply(reply -> null);
        });
    }

    private CompletableFuture<Void> deleteLocal(UUID islandId) {
        // Holding the island lock keeps mutate and resetLocal from working on the row while it is
        // deleted.
        return engine.locks.withLock(islandId, () -> engine.db.async(c -> engine.repository.findById(c, islandId))
                .thenCompose(found -> {
                    IslandData data = found.orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
                    return Sync.main(engine.plugin, () -> {
                                // The event fires first, then players are moved off the island.
                                IslandView view = engine.view(engine.cache.get(islandId).orElse(data));
                                Bukkit.getPluginManager().callEvent(new IslandDeleteEvent(view));
                                // Players are teleported away before the row is deleted and before
                                // the area is cleared below.
                                evacuate(data);
                                return data;
                            })
                            .thenCompose(dataAfter -> engine.db.transaction(c -> {
                                engine.repository.delete(c, dataAfter);
                                return dataAfter;
                            }));
                })
                .thenCompose(data -> Sync.main(engine.plugin, () -> {
                    // Removing the dirty mark means the next flushStats does not try to write
                    // statistics for a deleted island.
                    engine.cache.remove(islandId);
                    engine.tasks.forget(islandId);
                    dirtyStats.remove(islandId);
                    RegisteredMode mode = engine.mode(data.gameModeId()).orElse(null);
                    if (mode != null) {
                        try {
                            mode.provider().onIslandDeleted(islandId);
                        } catch (RuntimeException error) {
                            engine.logger.log(Level.WARNING, data.gameModeId() + " onIslandDeleted failed", error);
                        }
                        // The slot is cleared and released only when the mode is still registered
                        // here.
                        clearSlot(mode, data.slot(), data.centerX(), data.centerZ());
                    }
                    JsonObject body = new JsonObject();
                    body.addProperty("owner", data.owner().toString());
                    // Other servers receive a delete event with the owner, and the update
                    // broadcast makes them drop their copy, because their reload finds no row.
                    fireNetwork("delete", data, body);
                    announceUpdate(islandId);
                    return null;
                })));
    }

    /** Clears a slot's world area, then returns the slot to the pool and drops the dirty mark. */
    private void clearSlot(RegisteredMode mode, int slot, int cx, int cz) {
        World world = mode.world();
        // Without a loaded world the slot is neither cleared nor released.
        if (world == null) {
            return;
        }
        // The cleared square extends 8 blocks past the largest protection radius; with a radius of
        // 100 it spans cx-108 to cx+108.
        int radius = mode.options().maxProtectionRadius() + 8;
        clearer.clear(world, cx - radius, cz - radius, cx + radius, cz + radius)
                .thenCompose(ok -> engine.db.async(c -> {
                    // The slot's dirty record is cleared only after the world area has been
                    // cleared.
                    engine.repository.clearDirtySlot(c, engine.serverId(), mode.id(), slot);
                    return null;
                }))
                .whenComplete((ok, error) -> {
                    if (error != null) {
                        engine.logger.log(Level.WARNING,
                                "Clearing island slot " + slot + " of " + mode.id() + " failed", error);
                    } else {
                        // The slot returns to the pool only on success; after a failure it stays
                        // reserved and its dirty record is kept.
                        mode.releaseSlot(slot);
                    }
                });
    }

    /** Re-clears this server's dirty slots that belong to {@code mode}. */
    void resumeDirtySlots(@NotNull RegisteredMode mode) {
        // Loads every dirty slot of this server, then keeps only this mode's slots; the clears
        // start on the main thread.
        engine.db.async(c -> engine.repository.dirtySlots(c, engine.serverId()))
                .thenAccept(dirty -> Sync.run(engine.plugin, () -> {
                    for (IslandRepository.DirtySlot slot : dirty) {
                        if (slot.gameModeId().equals(mode.id())) {
                            clearSlot(mode, slot.slot(), slot.centerX(), slot.centerZ());
                        }
                    }
                }));
    }

    /** Teleports everyone standing on an island to the main world's spawn (before deleting/resetting). */
    private void evacuate(IslandData data) {
        World world = Bukkit.getWorld(data.world());
        if (world == null) {
            return;
        }
        RegisteredMode mode = engine.mode(data.gameModeId()).orElse(null);
        // Half the grid spacing is used as the half-width of the square test, or 200 when the mode
        // is unknown. With spacing 400, a player at cx+150 is moved and one at cx+250 is not.
        int pad = mode == null ? 200 : mode.options().spacing() / 2;
        Location spawn = Bukkit.getWorlds().get(0).getSpawnLocation();
        for (Player player : world.getPlayers()) {
            Location at = player.getLocation();
            if (Math.abs(at.getBlockX() - data.centerX()) <= pad
                    && Math.abs(at.getBlockZ() - data.centerZ()) <= pad) {
                // Always sends players to the spawn of the first loaded world; the teleport is
                // started but not awaited.
                player.teleportAsync(spawn);
            }
        }
    }

    // ── reset ──────────────────────────────────────────────────────────────────────────────────

    /** Clears the island's area, rebuilds it with {@code templateId} and resets its stats and task progress; id and slot survive. */
    @NotNull
    public CompletableFuture<IslandView> reset(@NotNull UUID islandId, @NotNull String templateId) {
        return find(islandId).thenCompose(found -> {
            IslandData data = found.orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
            if (hostedHere(data)) {
                return resetLocal(islandId, templateId);
            }
            requireAlive(data.hostServer());
            JsonObject body = new JsonObject();
            body.addProperty("island", islandId.toString());
            body.addProperty("template", templateId);
            return engine.bus.request(data.hostServer(), "reset", body)
                    .thenCompose(reply -> {
                        // The cached copy is dropped first so that find reloads the reset row from
                        // the database instead of returning the stale entry.
                        engine.cache.remove(islandId);
                        return find(islandId);
                    })
                    .thenApply(refreshed -> engine.view(refreshed
                            .orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND))));
        });
    }

    private CompletableFuture<IslandView> resetLocal(UUID islandId, String templateId) {
        // The row is read under the island lock, so the later update compares against the version
        // seen here.
        return engine.locks.withLock(islandId, () -> engine.db.async(c -> engine.repository.findById(c, islandId))
                .thenCompose(found -> {
                    IslandData data = found.orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
                    return Sync.mainCompose(engine.plugin, () -> {
                        RegisteredMode mode = engine.requireMode(data.gameModeId());
                        IslandTemplate template = mode.template(templateId).orElseThrow(
                                () -> new IslandOperationException(Reason.UNKNOWN_TEMPLATE, templateId));
                        World world = mode.world();
                        if (world == null) {
                            throw new IslandOperationException(Reason.NOT_LOCAL);
                        }
                        // Players are moved away before the area is cleared and rebuilt.
                        evacuate(data);
                        int radius = mode.options().maxProtectionRadius() + 8;
                        Location origin = new Location(world, data.centerX() + 0.5, data.centerY(),
                                data.centerZ() + 0.5);
                        Vector homeOffset = template.homeOffset();
                        // Unlike createLocal, no 0.5 is added here, because origin already points
                        // at the block centre.
                        IslandData reset = data.edit(b -> b.home = new IslandData.HomePoint(
                                origin.getX() + homeOffset.getX(), origin.getY() + homeOffset.getY(),
                                origin.getZ() + homeOffset.getZ(), 0f, 0f));
                        // Order matters: clear, then build, then write. A failure while clearing
                        // or building leaves the row, statistics and task progress unchanged.
                        return clearer.clear(world, data.centerX() - radius, data.centerZ() - radius,
                                        data.centerX() + radius, data.centerZ() + radius)
                                .thenCompose(ok -> Sync.mainCompose(engine.plugin, () -> template.build(origin)))
                                .thenCompose(ok -> engine.db.transaction(c -> {
                                    // Resetting the statistics and deleting task progress happen
                                    // in the same transaction as the row update, so a CONFLICT
                                    // rolls back all three.
                                    if (!engine.repository.update(c, data, reset)) {
                                        throw new IslandOperationException(Reason.CONFLICT);
                                    }
                                    engine.repository.updateStats(c, islandId, 0, 0, System.currentTimeMillis());
                                    engine.repository.deleteTaskProgress(c, islandId);
                                    return null;
                                }))
                                .thenCompose(ok -> Sync.main(engine.plugin, () -> {
                                    // The cached copy gets the next version. putStats then zeroes
                                    // level and points with a fresh activity time.
                                    engine.cache.put(reset.withVersion(data.version() + 1), true);
                                    engine.cache.putStats(islandId, 0, 0, System.currentTimeMillis());
                                    engine.tasks.forget(islandId);
                                    // The view is read back from the cache after putStats, so it
                                    // shows the zeroed statistics.
                                    IslandView view = engine.view(engine.cache.get(islandId).orElseThrow());
                                    try {
                                        // A provider failure is logged and the reset still
                                        // completes; the reset event fires after the provider
                                        // hook.
                                        mode.provider().onIslandReset(view, origin);
                                    } catch (RuntimeException error) {
                                        engine.logger.log(Level.WARNING, mode.id() + " onIslandReset failed", error);
                                    }
                                    Bukkit.getPluginManager().callEvent(new IslandResetEvent(view));
                                    announceUpdate(islandId);
                                    return view;
                                }));
                    });
                }));
    }

    // ── levels ─────────────────────────────────────────────────────────────────────────────────

    /**
     * Asynchronous level recalculation, run on the island's host server.
     * {@code useCooldown} enforces the configured level cooldown.
     */
    @NotNull
    public CompletableFuture<IslandView> recalculate(@NotNull UUID islandId, boolean useCooldown) {
        return find(islandId).thenCompose(found -> {
            IslandData data = found.orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
            if (hostedHere(data)) {
                return recalculateLocal(islandId, useCooldown);
            }
            requireAlive(data.hostServer());
            JsonObject body = new JsonObject();
            body.addProperty("island", islandId.toString());
            body.addProperty("cooldown", useCooldown);
            // After the host replies, the row is read straight from the database rather than
            // through find, because find would return this server's stale cached copy. It is then
            // cached as not hosted here.
            return engine.bus.request(data.hostServer(), "level", body)
                    .thenCompose(reply -> engine.db.async(c -> engine.repository.findById(c, islandId)))
                    .thenApply(refreshed -> engine.view(engine.cache.put(refreshed
                            .orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND)), false)));
        });
    }

    private CompletableFuture<IslandView> recalculateLocal(UUID islandId, boolean useCooldown) {
        // The cooldown is claimed before the calculation starts and stays set even if the
        // calculation later fails.
        if (useCooldown) {
            long now = System.currentTimeMillis();
            long ready = levelCooldowns.getOrDefault(islandId, 0L);
            if (ready > now) {
                // The remaining time is rounded up to whole seconds: 1500 ms left gives 2, exactly
                // 1000 ms gives 1.
                return CompletableFuture.failedFuture(new IslandOperationException(Reason.COOLDOWN,
                        String.valueOf((ready - now + 999) / 1000)));
            }
            // Multiplying by 1000L keeps the product in long arithmetic.
            levelCooldowns.put(islandId, now + engine.config.gameplay().levelCooldownSeconds() * 1000L);
        }
        return Sync.mainCompose(engine.plugin, () -> {
            // Only the cache is consulted; an island that is not cached here fails with NOT_FOUND
            // even if its row exists.
            IslandData data = engine.cache.get(islandId)
                    .orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
            RegisteredMode mode = engine.requireMode(data.gameModeId());
            World world = mode.world();
            if (world == null) {
                throw new IslandOperationException(Reason.NOT_LOCAL);
            }
            IslandView view = engine.view(data);
            // Points are counted over the island's current protection radius using the mode's
            // block values.
            return levels.points(world, data.centerX(), data.centerZ(),
                            view.protectionRadius(), mode.blockValues())
                    .thenCompose(points -> Sync.main(engine.plugin, () -> {
                        // The cache is read again after the asynchronous count, so the stored
                        // last-active time is the latest one rather than the one seen before
                        // counting.
                        IslandData fresh = engine.cache.get(islandId)
                                .orElseThrow(() -> new IslandOperationException(Reason.NOT_FOUND));
                        // Integer division: 2500 points with 1000 points per level gives level 2.
                        long level = points / mode.options().pointsPerLevel();
                        long previous = fresh.level();
                        engine.cache.putStats(islandId, level, points, fresh.lastActive());
                        dirtyStats.add(islandId);

                        IslandView updated = engine.view(engine.cache.get(islandId).orElseThrow());
                        Bukkit.getPluginManager().callEvent(
                                new IslandLevelCalculatedEvent(updated, previous, level, points));
                        engine.tasks.onLevel(updated);
                        return updated;
                    }))
                    .thenCompose(updated -> flushStats().thenApply(ok -> updated));
        });
    }

    /**
     * Adds {@code amount} to the island's points (never below zero) and recomputes its level;
     * the change is written by {@link #flushStats}.
     */
    public void adjustPoints(@NotNull IslandData data, long amount) {
        if (amount == 0) {
            return;
        }
        // Points cannot be turned into a level when the mode is not registered here, so the change
        // is dropped.
        RegisteredMode mode = engine.mode(data.gameModeId()).orElse(null);
        if (mode == null) {
            return;
        }
        // Computed from the passed copy's points and clamped at zero: 30 points and an amount of
        // -50 give 0 points and level 0.
        long points = Math.max(0, data.points() + amount);
        engine.cache.putStats(data.id(), points / mode.options().pointsPerLevel(), points, data.lastActive());
        dirtyStats.add(data.id());
    }

    /** Marks {@code islandId} as recently active. */
    public void touch(@NotNull UUID islandId) {
        // Only islands that are cached and hosted here are touched; level and points are carried
        // over unchanged.
        engine.cache.get(islandId).filter(this::hostedHere).ifPresent(data -> {
            engine.cache.putStats(islandId, data.level(), data.points(), System.currentTimeMillis());
            dirtyStats.add(islandId);
        });
    }

    /** Writes every dirty island's statistics in one transaction. */
    @NotNull
    public CompletableFuture<Void> flushStats() {
        // Returns at once when nothing is marked, so frequent calls are cheap.
        if (dirtyStats.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        List<IslandData> batch = new ArrayList<>();
        // Each id is removed before its cache entry is read. An id marked again during the loop
        // stays in the set for the next flush, and ids that are no longer cached or hosted here
        // are dropped.
        for (UUID id : List.copyOf(dirtyStats)) {
            dirtyStats.remove(id);
            engine.cache.get(id).filter(this::hostedHere).ifPresent(batch::add);
        }
        if (batch.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // All rows are written in one transaction from the values cached at the time of the drain.
        return engine.db.<Void>transaction(c -> {
            for (IslandData data : batch) {
                engine.repository.updateStats(c, data.id(), data.level(), data.points(), data.lastActive());
            }
            return null;
        }).whenComplete((ok, error) -> {
            // A failed write marks the batch dirty again, so the next flush retries it.
            if (error != null) {
                batch.forEach(data -> dirtyStats.add(data.id()));
            }
        });
    }

    // ── network ────────────────────────────────────────────────────────────────────────────────

    /** Registers this server's side of the cross-server protocol. */
    void registerBusHandlers() {
        MessageBus bus = engine.bus;

        // Each request handler calls the local variant, and the body keys match the ones the
        // sending methods add.
        bus.onRequest("create", body -> createLocal(UUID.fromString(body.get("owner").getAsString()),
                body.get("ownerName").getAsString(), body.get("mode").getAsString(),
                body.get("template").getAsString()).thenApply(view -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("island", view.id().toString());
            return reply;
        }));
        bus.onRequest("delete", body -> deleteLocal(UUID.fromString(body.get("island").getAsString()))
                .thenApply(ok -> new JsonObject()));
        bus.onRequest("reset", body -> resetLocal(UUID.fromString(body.get("island").getAsString()),
                body.get("template").getAsString()).thenApply(ok -> new JsonObject()));
        // A missing cooldown field counts as false.
        bus.onRequest("level", body -> recalculateLocal(UUID.fromString(body.get("island").getAsString()),
                body.has("cooldown") && body.get("cooldown").getAsBoolean()).thenApply(ok -> new JsonObject()));

        // island changed elsewhere → reload the cached entry, or drop it if the island is gone
        bus.onMessage("updated", envelope -> {
            // The sender ignores its own broadcast because its cache is already current.
            if (envelope.origin().equals(engine.serverId())) {
                return;
            }
            UUID id = UUID.fromString(envelope.body().get("island").getAsString());
            // Only islands already cached here are refreshed; anything else is left to load on
            // demand.
            if (engine.cache.get(id).isEmpty()) {
                return;
            }
            // A missing row means the island was deleted, so the cached copy is dropped.
            engine.db.async(c -> engine.repository.findById(c, id)).thenAccept(found -> {
                if (found.isPresent()) {
                    engine.cache.put(found.get(), hostedHere(found.get()));
                } else {
                    engine.cache.remove(id);
                }
            });
        });

        // membership / ownership events for the whole network
        bus.onMessage("event", envelope -> Sync.run(engine.plugin, () -> {
            // Decoding and the event call run on the main thread; an unknown kind decodes to null
            // and is ignored.
            IslandNetworkEvent event = decodeNetworkEvent(envelope.body(), envelope.origin());
            if (event != null) {
                Bukkit.getPluginManager().callEvent(event);
            }
        }));

        // notifications for players who are online on THIS server
        bus.onMessage("notify", envelope -> Sync.run(engine.plugin, () -> {
            JsonObject body = envelope.body();
            Player target = Bukkit.getPlayer(UUID.fromString(body.get("player").getAsString()));
            // notify broadcasts to every server, and only the one where the player is online sends
            // the message.
            if (target == null) {
                return;
            }
            List<TagResolver> placeholders = new ArrayList<>();
            if (body.has("placeholders")) {
                // Every placeholder value is read back as a string.
                body.getAsJsonObject("placeholders").entrySet().forEach(entry ->
                        placeholders.add(IslandMessages.p(entry.getKey(), entry.getValue().getAsString())));
            }
            engine.messages.send(target, body.get("key").getAsString(),
                    placeholders.toArray(TagResolver[]::new));
        }));

        // a kicked player who is online on THIS server
        bus.onMessage("expel", envelope -> Sync.run(engine.plugin, () -> {
            JsonObject body = envelope.body();
            UUID islandId = UUID.fromString(body.get("island").getAsString());
            Player expelled = Bukkit.getPlayer(UUID.fromString(body.get("player").getAsString()));
            if (expelled == null) {
                return;
            }
            // The player is moved only when they stand inside that island's cell on this server.
            cellAt(expelled.getLocation()).filter(data -> data.id().equals(islandId))
                    .ifPresent(data -> {
                        expelled.teleportAsync(Bukkit.getWorlds().get(0).getSpawnLocation());
                        engine.messages.send(expelled, "member.expelled");
                    });
        }));
    }

    /** Broadcasts an {@link IslandNetworkEvent} of the given kind over the bus. */
    void fireNetwork(@NotNull String kind, @NotNull IslandData island, @NotNull JsonObject extra) {
        // The caller's object is copied, so adding the fixed keys never changes it; kind, island
        // and mode overwrite keys of the same name in extra.
        JsonObject body = extra.deepCopy();
        body.addProperty("kind", kind);
        body.addProperty("island", island.id().toString());
        body.addProperty("mode", island.gameModeId());
        engine.bus.broadcast("event", body);
    }

    private static @Nullable IslandNetworkEvent decodeNetworkEvent(JsonObject body, String origin) {
        UUID island = UUID.fromString(body.get("island").getAsString());
        String gameMode = body.get("mode").getAsString();
        // The fields read depend on the kind and match what the sending side puts into extra:
        // player for join, leave and role; inviter and target for invite; owner for delete.
        return switch (body.get("kind").getAsString()) {
            case "join" -> new IslandMemberJoinNetworkEvent(island, gameMode, origin,
                    uuid(body, "player"));
            case "leave" -> new IslandMemberLeaveNetworkEvent(island, gameMode, origin,
                    uuid(body, "player"), body.get("kicked").getAsBoolean());
            case "role" -> new IslandRoleChangeNetworkEvent(island, gameMode, origin,
                    uuid(body, "player"), IslandRole.valueOf(body.get("role").getAsString()));
            case "invite" -> new IslandInviteNetworkEvent(
                    island, gameMode, origin, uuid(body, "inviter"), uuid(body, "target"));
            case "delete" -> new IslandDeleteNetworkEvent(
                    island, gameMode, origin, uuid(body, "owner"));
            // An unknown kind decodes to null, and the handler then fires nothing.
            default -> null;
        };
    }

    private static UUID uuid(JsonObject body, String field) {
        return UUID.fromString(body.get(field).getAsString());
    }

    // ── messaging helpers (local or cross-server, for offline-safe notices) ────────────────────

    /** Sends a translated notice to {@code target} — locally when online on THIS server, else over the bus. */
    public void notify(@NotNull UUID target, @NotNull String key,
                       @NotNull Map<String, String> placeholders) {
        // Calls from other threads are re-run on the main thread, because Bukkit player lookup and
        // messaging happen there.
        if (!Bukkit.isPrimaryThread()) {
            Sync.run(engine.plugin, () -> notify(target, key, placeholders));
            return;
        }
        Player player = Bukkit.getPlayer(target);
        if (player != null) {
            engine.messages.send(player, key, placeholders.entrySet().stream()
                    .map(entry -> IslandMessages.p(entry.getKey(), entry.getValue()))
                    .toArray(TagResolver[]::new));
            return;
        }
        // Outside network mode a notice for a player who is not online here is dropped.
        if (!engine.config.network()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("player", target.toString());
        body.addProperty("key", key);
        JsonObject phs = new JsonObject();
        placeholders.forEach(phs::addProperty);
        body.add("placeholders", phs);
        // Broadcast because this server cannot tell where the player is online; each receiver
        // checks for itself.
        engine.bus.broadcast("notify", body);
    }

    /** Asks the island's host server to move {@code player} off the island if they stand in its cell there. */
    void expel(@NotNull IslandData data, @NotNull UUID player) {
        JsonObject body = new JsonObject();
        body.addProperty("island", data.id().toString());
        body.addProperty("player", player.toString());
        // Sent only to the host server, since cellAt on the receiving side finds cells only in
        // modes hosted there.
        engine.bus.send(data.hostServer(), "expel", body);
    }

    private void requireAlive(String hostServer) {
        // The exception is thrown directly; the callers invoke this inside thenCompose, which
        // turns it into a failed future.
        if (!engine.directory.isAlive(hostServer)) {
            throw new IslandOperationException(Reason.HOST_OFFLINE, hostServer);
        }
    }
}
