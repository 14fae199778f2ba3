/*
 * The hologram registry of the platform, created only by HologramPlatform.bootstrap. spawnAll
 * first removes every display tagged by this plugin, then places each stored record the region
 * guard allows as a text display at its location. A record whose lines hold a % needs a viewer for
 * its placeholders, so it gets one display per online player, hidden from everyone else and tagged
 * with that player's UUID; every other record gets one display that all players see. Joining
 * players get their own displays, leaving players lose them. startPlatform resolves per-viewer
 * texts again every placeholderRefreshTicks; the animation manager calls
 * refreshGlobalAnimationViews when a global animation changes frame. shutdown cancels the task and
 * removes the displays; it needs no enabled plugin.
 */
package com.renlaza.speawaysdk.hologram.impl;

import com.renlaza.speawaysdk.hologram.api.HologramRegistry;
import com.renlaza.speawaysdk.hologram.config.HologramConfig;
import com.renlaza.speawaysdk.hologram.core.HologramEntityCleanup;
import com.renlaza.speawaysdk.hologram.core.HologramEntityTags;
import com.renlaza.speawaysdk.hologram.integration.WorldGuardRegionGuard;
import com.renlaza.speawaysdk.hologram.placeholder.PlaceholderResolver;
import com.renlaza.speawaysdk.hologram.store.HologramRecord;
import com.renlaza.speawaysdk.hologram.store.HologramStore;
import com.renlaza.speawaysdk.lang.Palette;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HologramRegistryImpl implements HologramRegistry {

    /**
     * Half the side of the box searched around an anchor for a viewer's or a legacy display.
     */
    private static final double ANCHOR_RADIUS = 1.0;

    private final Plugin plugin;
    private final HologramStore store;
    private final PlaceholderResolver placeholders;
    private final WorldGuardRegionGuard regionGuard;
    private final HologramConfig config;
    private final HologramEntityTags tags;
    private final Map<String, Placed> holograms = new LinkedHashMap<>();
    private final List<View> views = new ArrayList<>();
    private BukkitTask refreshTask;

    public HologramRegistryImpl(
            @NotNull Plugin plugin,
            @NotNull HologramStore store,
            @NotNull PlaceholderResolver placeholders,
            @NotNull WorldGuardRegionGuard regionGuard,
            @NotNull HologramConfig config) {
        this.plugin = plugin;
        this.store = store;
        this.placeholders = placeholders;
        this.regionGuard = regionGuard;
        this.config = config;
        this.tags = new HologramEntityTags(plugin);
    }

    public @NotNull Plugin plugin() {
        return plugin;
    }

    public void spawnAll() {
        // Displays left from an earlier run carry the same tags; they go before new ones are made.
        HologramEntityCleanup.purgeOrphanTaggedDisplays(plugin, tags);
        views.clear();
        holograms.clear();
        List<HologramRecord> records;
        try {
            records = store.loadAll();
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read hologram records: " + e.getMessage());
            return;
        }
        for (HologramRecord record : records) {
            World world = record.world() == null ? null : plugin.getServer().getWorld(record.world());
            if (world == null) {
                plugin.getLogger().warning("Hologram " + record.id() + " names an unknown world: " + record.world());
                continue;
            }
            Location anchor = new Location(world, record.x(), record.y(), record.z());
            if (!regionGuard.allows(anchor)) {
                continue;
            }
            Placed placed = new Placed(record, anchor,
                    record.lines().stream().anyMatch(PlaceholderResolver::needsViewer),
                    record.lines().stream().anyMatch(PlaceholderResolver::usesAnimations));
            holograms.put(record.id(), placed);
            if (placed.perViewer()) {
                for (Player viewer : plugin.getServer().getOnlinePlayers()) {
                    spawnView(placed, viewer);
                }
            } else {
                spawnView(placed, null);
            }
            Set<Display> live = new HashSet<>();
            views.forEach(view -> live.add(view.display()));
            HologramEntityCleanup.purgeLegacySliderBarsNear(anchor, ANCHOR_RADIUS, live);
        }
    }

    public void startPlatform() {
        int period = config.placeholderRefreshTicks();
        if (period > 0) {
            refreshTask = plugin.getServer().getScheduler()
                    .runTaskTimer(plugin, () -> render(view -> view.viewer() != null), period, period);
        }
    }

    public void refreshGlobalAnimationViews() {
        render(view -> view.placed().animated());
    }

    /**
     * Gives a player who joined their own display of every per-viewer hologram.
     */
    public void spawnViews(@NotNull Player viewer) {
        for (Placed placed : holograms.values()) {
            if (placed.perViewer()) {
                spawnView(placed, viewer);
            }
        }
    }

    /**
     * Removes a leaving player's displays.
     */
    public void removeViews(@NotNull Player viewer) {
        UUID id = viewer.getUniqueId();
        for (Placed placed : holograms.values()) {
            if (placed.perViewer()) {
                HologramEntityCleanup.purgeViewDisplays(tags, placed.record().id(), id, placed.anchor(), ANCHOR_RADIUS);
            }
        }
        views.removeIf(view -> id.equals(view.viewer()));
    }

    /**
     * The server a click on this entity sends the player to, or null when it is no hologram of
     * this registry or its record names no server.
     */
    public @Nullable String clickTarget(@NotNull Entity entity) {
        return tags.readHologramId(entity)
                .map(holograms::get)
                .map(placed -> placed.record().server())
                .orElse(null);
    }

    public void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        views.forEach(view -> view.display().remove());
        views.clear();
        holograms.clear();
    }

    private void spawnView(Placed placed, @Nullable Player viewer) {
        UUID owner = viewer == null ? null : viewer.getUniqueId();
        Location anchor = placed.anchor();
        TextDisplay display = anchor.getWorld().spawn(anchor, TextDisplay.class, spawned -> {
            spawned.setBillboard(Display.Billboard.CENTER);
            tags.write(spawned, placed.record().id(), owner);
            if (viewer != null) {
                spawned.setVisibleByDefault(false);
            }
        });
        if (viewer != null) {
            viewer.showEntity(plugin, display);
        }
        View view = new View(placed, display, owner);
        views.add(view);
        render(view);
    }

    private void render(Predicate<View> which) {
        for (View view : views) {
            if (which.test(view)) {
                render(view);
            }
        }
    }

    private void render(View view) {
        Player viewer = view.viewer() == null ? null : plugin.getServer().getPlayer(view.viewer());
        List<String> lines = new ArrayList<>();
        for (String line : view.placed().record().lines()) {
            lines.add(placeholders.resolve(viewer, line));
        }
        view.display().text(Palette.mini().deserialize(String.join("\n", lines)));
    }

    private record Placed(HologramRecord record, Location anchor, boolean perViewer, boolean animated) {
    }

    private record View(Placed placed, TextDisplay display, @Nullable UUID viewer) {
    }
}
