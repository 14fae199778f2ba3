/*
 * Tracks which island each player is standing on, fires enter and exit events when that changes,
 * turns back players who may not enter an island, and rescues players who fall into the void in
 * island worlds. Move and teleport events feed handle(), which compares the island at the
 * destination with the id stored for the player in the current map. Quitting drops that record.
 * Both void damage and moving below the void threshold lead to rescue(), which sends the player to
 * their home for the world's mode and falls back to the first world's spawn if that fails.
 */
package com.renlaza.speawaysdk.island.internal.listener;

import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.event.IslandEnterEvent;
import com.renlaza.speawaysdk.island.api.event.IslandExitEvent;
import com.renlaza.speawaysdk.island.internal.IslandEngine;
import com.renlaza.speawaysdk.island.internal.IslandView;
import com.renlaza.speawaysdk.island.internal.RegisteredMode;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class MovementListener implements Listener {

    private final IslandEngine engine;
    /**
     * Maps a player's UUID to the id of the island they were last recorded on; no entry means not
     * on any island. Entries are removed on quit, on moving to a world with no mode, and on
     * stepping off an island.
     */
    private final Map<UUID, UUID> current = new ConcurrentHashMap<>();

    public MovementListener(IslandEngine engine) {
        this.engine = engine;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        Location from = event.getFrom();
        // Only a change of block X or Z, a change of world, or being below the void threshold
        // reaches handle(). Vertical movement alone above the threshold is ignored.
        if (from.getBlockX() == to.getBlockX() && from.getBlockZ() == to.getBlockZ()
                && from.getWorld() == to.getWorld() && to.getBlockY() >= minY(to)) {
            return;
        }
        handle(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Teleports always reach handle(), even within the same block column.
        handle(event.getPlayer(), event.getTo());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // No exit event is fired here. After rejoining, the first move onto an island fires enter
        // again, because the record is gone.
        current.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVoidDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Void damage is cancelled only when void teleport is enabled and the player's world
        // belongs to a registered mode; anywhere else normal void damage applies.
        if (!engine.config().gameplay().voidTeleport() || engine.modeByWorld(player.getWorld()).isEmpty()) {
            return;
        }
        event.setCancelled(true);
        rescue(player);
    }

    private void handle(Player player, Location location) {
        if (location.getWorld() == null) {
            return;
        }
        Optional<RegisteredMode> mode = engine.modeByWorld(location.getWorld());
        UUID uuid = player.getUniqueId();

        if (mode.isEmpty()) {
            // Moving into a world with no mode fires exit for the recorded island and clears the
            // record.
            leave(player, current.remove(uuid));
            return;
        }

        // The rescue happens before any island tracking, so the recorded island is left unchanged
        // on this path.
        if (location.getBlockY() < minY(location) && engine.config().gameplay().voidTeleport()) {
            rescue(player);
            return;
        }

        Optional<IslandView> here = engine.ops().islandAt(location);
        UUID hereId = here.map(IslandView::id).orElse(null);
        UUID previous = current.get(uuid);

        // Entry is checked only when arriving on an island other than the recorded one, so a
        // player already recorded there is not re-checked. On denial the record stays as it was,
        // and on the next tick the player is sent to the first world's spawn; the message key
        // depends on whether they are banned.
        if (hereId != null && !hereId.equals(previous) && !mayEnter(player, here.get())) {
            Bukkit.getScheduler().runTask(engine.plugin(), () -> {
                player.teleportAsync(Bukkit.getWorlds().get(0).getSpawnLocation());
                engine.messages().send(player, here.get().bans().contains(uuid) ? "error.banned" : "error.closed");
            });
            return;
        }

        // Covers both staying on the same island and moving between two places outside any island.
        if (Objects.equals(hereId, previous)) {
            return;
        }

        // leave() delivers its exit event only after an asynchronous lookup, while the enter event
        // below fires at once, so listeners may receive the enter before the exit.
        if (previous != null) {
            leave(player, previous);
        }
        if (hereId != null) {
            current.put(uuid, hereId);
            Bukkit.getPluginManager().callEvent(new IslandEnterEvent(here.get(), player));
        } else {
            current.remove(uuid);
        }
    }

    /**
     * The bypass permission overrides bans. Without it a ban always denies, even on an open
     * island; a closed island admits only roles at COOP or above.
     */
    private boolean mayEnter(Player player, IslandView island) {
        if (player.hasPermission("speawaysdk.island.bypass")) {
            return true;
        }
        UUID uuid = player.getUniqueId();
        if (island.bans().contains(uuid)) {
            return false;
        }
        return island.settings().open() || island.roleOf(uuid).atLeast(IslandRole.COOP);
    }

    private void leave(Player player, UUID islandId) {
        if (islandId == null) {
            return;
        }
        // If the island can no longer be found, no exit event is fired. The event is scheduled
        // back onto the main server thread.
        engine.ops().find(islandId).thenAccept(data -> data.ifPresent(d ->
                Bukkit.getScheduler().runTask(engine.plugin(), () ->
                        Bukkit.getPluginManager().callEvent(new IslandExitEvent(engine.view(d), player)))));
    }

    private void rescue(Player player) {
        Optional<RegisteredMode> mode = engine.modeByWorld(player.getWorld());
        if (mode.isEmpty()) {
            return;
        }
        // Clears accumulated fall distance, so the player takes no fall damage after arriving.
        player.setFallDistance(0f);
        // If the home teleport's future fails, the player is sent to the spawn of the first loaded
        // world instead. Nothing happens when the current world has no mode.
        engine.teleportOps().home(player, mode.get().id()).exceptionally(e -> {
            Bukkit.getScheduler().runTask(engine.plugin(),
                    () -> player.teleportAsync(Bukkit.getWorlds().get(0).getSpawnLocation()));
            return null;
        });
    }

    // Void threshold: a few blocks below the world's minimum build height.
    private static int minY(Location location) {
        // For example, a minimum height of -64 gives -69. A null world gives Integer.MIN_VALUE,
        // which no block Y can fall below, so no rescue is triggered.
        return location.getWorld() == null ? Integer.MIN_VALUE : location.getWorld().getMinHeight() - 5;
    }
}
