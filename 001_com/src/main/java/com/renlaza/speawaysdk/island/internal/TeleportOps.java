/*
 * Moves players to islands. home and visit resolve the island, with ban and closed checks for
 * visits, and pass it to go. go teleports directly when this server hosts the island; otherwise it
 * stores a pending record under "tp:" plus the player id and sends the player to the host server.
 * completePendingFor runs on arrival, takes that record and teleports the player once this server
 * hosts the island. setHome stores the player's current position through a mutate call that checks
 * SET_HOME.
 */
package com.renlaza.speawaysdk.island.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.TeleportResult;
import com.renlaza.speawaysdk.island.internal.model.IslandData;
import com.renlaza.speawaysdk.messaging.BungeeCordMessenger;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Işınlanma. Yerel adaya doğrudan ışınlar; başka sunucudaki bir adaya, oyuncuyu adanın bulunduğu
 * sunucuya yönlendirir. Yönlendirmeden hemen önce bir <b>bekleyen ışınlanma</b> kaydı yazılır;
 * hedef sunucuda girişte tamamlanır (bkz. {@link #completePendingFor}).
 */
public final class TeleportOps {

    /** Yasak ve kapalı ada kontrollerini atlatan izin. */
    public static final String BYPASS = "speawaysdk.island.bypass";

    private final IslandEngine engine;

    TeleportOps(@NotNull IslandEngine engine) {
        this.engine = engine;
    }

    // ---- ev ----

    @NotNull
    public CompletableFuture<TeleportResult> home(@NotNull Player player, @NotNull String gameModeId) {
        engine.requireMode(gameModeId);
        return engine.ops.findOf(player.getUniqueId(), gameModeId).thenCompose(found -> {
            IslandData data = found.orElseThrow(() ->
                    new IslandOperationException(IslandOperationException.Reason.NOT_FOUND));
            return go(player, data, "home");
        });
    }

    // ---- ziyaret ----

    @NotNull
    public CompletableFuture<TeleportResult> visit(@NotNull Player player, @NotNull UUID islandId) {
        // The permission is read before the asynchronous lookup and captured for the checks inside
        // it.
        boolean bypass = player.hasPermission(BYPASS);
        UUID uuid = player.getUniqueId();
        return engine.ops.find(islandId).thenCompose(found -> {
            IslandData data = found.orElseThrow(() ->
                    new IslandOperationException(IslandOperationException.Reason.NOT_FOUND));
            IslandRole role = data.roleOf(uuid);
            // Bans are checked before the closed flag; the bypass permission skips both checks.
            if (!bypass && data.bans().contains(uuid)) {
                throw new IslandOperationException(IslandOperationException.Reason.BANNED);
            }
            // A closed island admits only players whose role is at least COOP.
            if (!bypass && !data.settings().open() && !role.atLeast(IslandRole.COOP)) {
                throw new IslandOperationException(IslandOperationException.Reason.CLOSED);
            }
            return go(player, data, "visit");
        });
    }

    // ---- ev konumu ----

    /** Oyuncunun bulunduğu noktayı adanın ev konumu yapar (SET_HOME gerektirir). */
    @NotNull
    public CompletableFuture<IslandView> setHome(@NotNull Player player, @NotNull UUID islandId) {
        Location loc = player.getLocation();
        IslandView at = engine.ops.islandAt(loc).orElse(null);
        // Fails with OUTSIDE_ISLAND unless the player stands on this very island, so the check
        // happens before any mutation.
        if (at == null || !at.id().equals(islandId)) {
            return CompletableFuture.failedFuture(
                    new IslandOperationException(IslandOperationException.Reason.OUTSIDE_ISLAND));
        }
        UUID actor = player.getUniqueId();
        // Stores coordinates and rotation only, without the world.
        IslandData.HomePoint home = new IslandData.HomePoint(
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        return engine.ops.mutate(islandId, data -> {
            // The permission is checked inside the mutation, against the island data current at
            // that moment.
            MemberOps.require(data, actor, IslandPermission.SET_HOME);
            return data.edit(builder -> builder.home = home);
        });
    }

    // ---- yönlendirme ----

    private CompletableFuture<TeleportResult> go(Player player, IslandData data, String kind) {
        if (engine.ops.hostedHere(data)) {
            return Sync.mainCompose(engine.plugin, () -> teleportLocal(player, data.id()))
                    .thenApply(v -> TeleportResult.TELEPORTED);
        }
        String host = data.hostServer();
        // An offline host fails before any pending record is written.
        if (!engine.directory.isAlive(host)) {
            return CompletableFuture.failedFuture(
                    new IslandOperationException(IslandOperationException.Reason.HOST_OFFLINE, host));
        }
        // Önce bekleyen ışınlanmayı yaz, ardından yönlendir
        JsonObject payload = new JsonObject();
        payload.addProperty("island", data.id().toString());
        payload.addProperty("kind", kind);
        // The record expires after the configured seconds if the player never arrives.
        Duration ttl = Duration.ofSeconds(engine.config.networkSettings().pendingTeleportSeconds());
        return engine.store.put("tp:" + player.getUniqueId(), payload.toString(), ttl)
                .thenCompose(v -> Sync.main(engine.plugin, () -> {
                    engine.messages.send(player, "teleport.switching", IslandMessages.p("server", host));
                    BungeeCordMessenger.connect(player, engine.plugin, host);
                    return TeleportResult.SENT_TO_SERVER;
                }));
    }

    private CompletableFuture<Void> teleportLocal(Player player, UUID islandId) {
        IslandData data = engine.cache.get(islandId).orElseThrow(() ->
                new IslandOperationException(IslandOperationException.Reason.NOT_FOUND));
        // Fails with NOT_LOCAL when the view yields no home location.
        Location home = engine.view(data).home().orElseThrow(() ->
                new IslandOperationException(IslandOperationException.Reason.NOT_LOCAL));
        return player.teleportAsync(home, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(ok -> {
            // Only a successful teleport by a member triggers touch; visitors do not.
            if (Boolean.TRUE.equals(ok) && data.members().containsKey(player.getUniqueId())) {
                engine.ops.touch(islandId);
            }
        });
    }

    /** Bekleyen ışınlanma varsa işler. */
    public void completePendingFor(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        // take removes the record, so each pending teleport is handled at most once.
        engine.store.take("tp:" + uuid).thenAccept(taken -> taken.ifPresent(raw -> {
            String islandId = JsonParser.parseString(raw).getAsJsonObject().get("island").getAsString();
            UUID id = UUID.fromString(islandId);
            // Kısa bir gecikmeyle ışınla
            Bukkit.getScheduler().runTaskLater(engine.plugin, () -> {
                Player target = Bukkit.getPlayer(uuid);
                if (target == null) {
                    return;
                }
                // The island must be cached and hosted here; otherwise the player gets a not-found
                // message instead of a teleport.
                if (engine.cache.get(id).filter(engine.ops::hostedHere).isEmpty()) {
                    engine.messages.send(target, "error.not-found");
                    return;
                }
                // A missing home or a failed teleport is told to the player like any other failure.
                Sync.mainCompose(engine.plugin, () -> teleportLocal(target, id)).exceptionally(error -> {
                    engine.messages.sendError(target, error);
                    return null;
                });
            }, 5L);
        })).exceptionally(error -> {
            // A record that cannot be taken or read is reported to the player too.
            Sync.run(engine.plugin, () -> engine.messages.sendError(player, error));
            return null;
        });
    }
}
