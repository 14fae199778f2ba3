/*
 * Enforces per-island permissions on player actions in hosted mode worlds, keeps fluids, pistons
 * and explosions from crossing island boundaries, and adjusts island points when blocks are placed
 * or broken. Each player handler maps the action to an IslandPermission and goes through guard()
 * and check(). These find the island at the location and the player's role there, ask the island's
 * settings, and fire IslandProtectionCheckEvent so other listeners can change the outcome; a
 * denial cancels the event and shows an action-bar message. Protection runs at LOW priority and
 * point tracking at MONITOR while skipping cancelled events, so only actions that survived
 * protection change points.
 */
package com.renlaza.speawaysdk.island.internal.listener;

import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.event.IslandProtectionCheckEvent;
import com.renlaza.speawaysdk.island.internal.IslandEngine;
import com.renlaza.speawaysdk.island.internal.IslandView;
import com.renlaza.speawaysdk.island.internal.RegisteredMode;
import com.renlaza.speawaysdk.island.internal.model.IslandData;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.jetbrains.annotations.Nullable;

public final class ProtectionListener implements Listener {

    private final IslandEngine engine;

    public ProtectionListener(IslandEngine engine) {
        this.engine = engine;
    }

    /**
     * Everything is allowed in worlds without a mode, in modes that are not hosted, and for bypass
     * holders. In a hosted world, every action outside an island is denied. The settings' answer
     * is only the starting value of the event: the result returned, and whether a message is sent,
     * follow the event's final isAllowed().
     */
    private boolean check(Player player, Location location, IslandPermission permission) {
        Optional<RegisteredMode> mode = location.getWorld() == null ? Optional.empty() : engine.modeByWorld(location.getWorld());
        if (mode.isEmpty() || !mode.get().hosted()) {
            return true;
        }
        if (player.hasPermission("speawaysdk.island.bypass")) {
            return true;
        }
        Optional<IslandView> island = engine.ops().islandAt(location);
        if (island.isEmpty()) {
            deny(player, "protection.outside");
            return false;
        }
        IslandView view = island.get();
        IslandRole role = view.roleOf(player.getUniqueId());
        boolean allowed = view.settings().allows(permission, role);
        IslandProtectionCheckEvent event = new IslandProtectionCheckEvent(view, player, permission, allowed);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isAllowed()) {
            deny(player, "protection.denied");
        }
        return event.isAllowed();
    }

    private void deny(Player player, String key) {
        player.sendActionBar(engine.messages().component(key));
    }

    private void guard(Cancellable event, Player player, Location location, IslandPermission permission) {
        if (!check(player, location, permission)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        guard(event, event.getPlayer(), event.getBlock().getLocation(), IslandPermission.BREAK);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        guard(event, event.getPlayer(), event.getBlock().getLocation(), IslandPermission.PLACE);
    }

    /**
     * Because cancelled events are skipped, only breaks that no listener cancelled, including the
     * LOW guard, reduce points.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreakTracked(BlockBreakEvent event) {
        adjust(event.getBlock().getLocation(), event.getBlock().getType(), -1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaceTracked(BlockPlaceEvent event) {
        // Breaking counts the block's type before removal, while placing counts the type of the
        // newly placed block.
        adjust(event.getBlock().getLocation(), event.getBlockPlaced().getType(), 1);
    }

    /**
     * Points come from the mode's blockValues, and materials with no entry change nothing. For
     * example, a value of 5 subtracts 5 on a break and adds 5 on a place. The value is widened to
     * long before multiplying. Unlike check(), this does not look at hosted().
     */
    private void adjust(Location location, Material material, int sign) {
        engine.ops().islandAt(location).ifPresent(view -> {
            RegisteredMode mode = engine.mode(view.gameModeId()).orElse(null);
            Integer value = mode == null ? null : mode.blockValues().get(material);
            if (value != null) {
                engine.ops().adjustPoints(view.data(), (long) value * sign);
            }
        });
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Emptying a bucket checks the block next to the clicked face, where the liquid lands;
        // filling checks the clicked block itself.
        guard(event, event.getPlayer(),
                event.getBlockClicked().getRelative(event.getBlockFace()).getLocation(), IslandPermission.BUCKETS);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        guard(event, event.getPlayer(), event.getBlockClicked().getLocation(), IslandPermission.BUCKETS);
    }

    /**
     * There is no ignoreCancelled here, so this runs even for events that are already cancelled. A
     * denial sets only the interacted block's result to DENY, leaving any use of the held item
     * untouched. Physical actions are also cancelled outright.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        IslandPermission permission = interactPermission(event.getAction(), block);
        if (permission == null) {
            return;
        }
        if (!check(event.getPlayer(), block.getLocation(), permission)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            if (event.getAction() == Action.PHYSICAL) {
                event.setCancelled(true);
            }
        }
    }

    @Nullable
    private static IslandPermission interactPermission(Action action, Block block) {
        Material material = block.getType();
        if (action == Action.PHYSICAL) {
            return material == Material.FARMLAND ? IslandPermission.BREAK : IslandPermission.REDSTONE;
        }
        if (action != Action.RIGHT_CLICK_BLOCK) {
            return null;
        }
        if (block.getState(false) instanceof Container
                || material == Material.ENDER_CHEST
                || material == Material.JUKEBOX
                || material == Material.LECTERN
                || material == Material.CHISELED_BOOKSHELF
                || material == Material.DECORATED_POT) {
            return IslandPermission.CONTAINERS;
        }
        if (Tag.DOORS.isTagged(material) || Tag.TRAPDOORS.isTagged(material) || Tag.FENCE_GATES.isTagged(material)) {
            return IslandPermission.DOORS;
        }
        if (Tag.BUTTONS.isTagged(material)
                || material == Material.LEVER
                || material == Material.REPEATER
                || material == Material.COMPARATOR
                || material == Material.DAYLIGHT_DETECTOR
                || material == Material.NOTE_BLOCK) {
            return IslandPermission.REDSTONE;
        }
        return material.isInteractable() ? IslandPermission.INTERACT : null;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        // An entity that is both Animals and Vehicle gets ANIMALS, because that test comes first.
        IslandPermission permission = entity instanceof Animals ? IslandPermission.ANIMALS
                : entity instanceof Vehicle ? IslandPermission.VEHICLES : IslandPermission.ENTITY_INTERACT;
        guard(event, event.getPlayer(), entity.getLocation(), permission);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        guard(event, event.getPlayer(), event.getRightClicked().getLocation(), IslandPermission.ENTITY_INTERACT);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Player attacker = attacker(event.getDamager());
        if (attacker == null) {
            return;
        }
        Entity victim = event.getEntity();
        Location location = victim.getLocation();
        // PvP follows only the island's pvp setting, not roles, hosted() or bypass. In a mode
        // world, anywhere outside an island counts as PvP off. Hitting yourself, for example with
        // your own arrow, is always allowed.
        if (victim instanceof Player) {
            if (engine.modeByWorld(location.getWorld()).isEmpty()) {
                return;
            }
            boolean pvpOn = engine.ops().islandAt(location).map(v -> v.settings().pvp()).orElse(false);
            if (!pvpOn && !attacker.equals(victim)) {
                event.setCancelled(true);
                deny(attacker, "protection.pvp");
            }
            return;
        }
        // Monster is tested first, so an entity matching several types gets ATTACK_MONSTERS.
        IslandPermission permission = victim instanceof Monster ? IslandPermission.ATTACK_MONSTERS
                : victim instanceof Animals ? IslandPermission.ANIMALS
                : victim instanceof Vehicle ? IslandPermission.VEHICLES : IslandPermission.ENTITY_INTERACT;
        guard(event, attacker, location, permission);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        // Removers that are not players or player-shot projectiles skip the check. Item frames
        // need ENTITY_INTERACT; any other hanging entity needs BREAK.
        Player attacker = event.getRemover() == null ? null : attacker(event.getRemover());
        Hanging hanging = event.getEntity();
        if (attacker != null) {
            IslandPermission permission = hanging instanceof ItemFrame
                    ? IslandPermission.ENTITY_INTERACT : IslandPermission.BREAK;
            guard(event, attacker, hanging.getLocation(), permission);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        Player attacker = event.getAttacker() == null ? null : attacker(event.getAttacker());
        if (attacker != null) {
            guard(event, attacker, event.getVehicle().getLocation(), IslandPermission.VEHICLES);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (event.getEntered() instanceof Player player) {
            guard(event, player, event.getVehicle().getLocation(), IslandPermission.VEHICLES);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            // Uses the silent variant, so pickups produce neither action-bar messages nor check
            // events.
            if (!silentCheck(player, event.getItem().getLocation(), IslandPermission.ITEM_PICKUP)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Checks where the player stands, not where the item ends up.
        guard(event, event.getPlayer(), event.getPlayer().getLocation(), IslandPermission.ITEM_DROP);
    }

    // Same rule as check(), but without fired events or action-bar messages.
    private boolean silentCheck(Player player, Location location, IslandPermission permission) {
        if (location.getWorld() == null || engine.modeByWorld(location.getWorld()).isEmpty()
                || player.hasPermission("speawaysdk.island.bypass")) {
            return true;
        }
        return engine.ops().islandAt(location)
                .map(view -> view.settings().allows(permission, view.roleOf(player.getUniqueId())))
                .orElse(false);
    }

    @Nullable
    private static Player attacker(Entity source) {
        if (source instanceof Player player) {
            return player;
        }
        if (source instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Because crossesBoundary() is true whenever either end is outside an island, fluid
        // outside islands in mode worlds cannot flow at all.
        if (crossesBoundary(event.getBlock().getLocation(), event.getToBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Location source = event.getBlock().getLocation();
        // Checks where each pushed block will end up. The check after the loop covers the spot the
        // piston head extends into, which matters even when no blocks are pushed.
        for (Block moved : event.getBlocks()) {
            if (crossesBoundary(source, moved.getRelative(event.getDirection()).getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
        if (crossesBoundary(source, event.getBlock().getRelative(event.getDirection()).getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Location source = event.getBlock().getLocation();
        // A retraction checks only the current positions of the pulled blocks, measured against
        // the piston's own position.
        for (Block moved : event.getBlocks()) {
            if (crossesBoundary(source, moved.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        keepInside(event.getLocation(), event.blockList());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        keepInside(event.getBlock().getLocation(), event.blockList());
    }

    private void keepInside(Location source, List<Block> blocks) {
        // Worlds without a mode are left alone. An explosion that starts outside any island
        // destroys no blocks; one on an island destroys only blocks that island contains.
        if (source.getWorld() == null || engine.modeByWorld(source.getWorld()).isEmpty()) {
            return;
        }
        Optional<IslandView> origin = engine.ops().islandAt(source);
        if (origin.isEmpty()) {
            blocks.clear();
            return;
        }
        blocks.removeIf(block -> !origin.get().contains(block.getLocation()));
    }

    /**
     * Returns true when either end is outside any island or the two ends are on islands with
     * different ids; for example, island A to island A is false, and A to no island is true.
     * Worlds without a mode always return false.
     */
    private boolean crossesBoundary(Location from, Location to) {
        if (from.getWorld() == null || engine.modeByWorld(from.getWorld()).isEmpty()) {
            return false;
        }
        Optional<IslandData> source = engine.ops().islandAt(from).map(IslandView::data);
        Optional<IslandData> target = engine.ops().islandAt(to).map(IslandView::data);
        return target.isEmpty() || source.isEmpty() || !source.get().id().equals(target.get().id());
    }
}
