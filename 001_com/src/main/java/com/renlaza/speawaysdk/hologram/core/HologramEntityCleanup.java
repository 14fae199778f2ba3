/*
 * Removes hologram display entities from loaded worlds. Ordinary ones are recognised by tags read
 * through HologramEntityTags, older bar displays by their text and scale. One method sweeps every
 * world, one removes a single viewer's displays for one hologram near an anchor, and one clears
 * legacy bar text displays near an anchor except an exempt set.
 */
package com.renlaza.speawaysdk.hologram.core;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Removes orphaned hologram display entities.
 */
public final class HologramEntityCleanup {

    private HologramEntityCleanup() {
    }

    public static void purgeOrphanTaggedDisplays(@NotNull Plugin plugin, @NotNull HologramEntityTags tags) {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Every entity carrying any hologram id is removed, so calling this while
                // holograms are spawned removes their displays too.
                if (tags.readHologramId(entity).isEmpty()) {
                    continue;
                }
                entity.remove();
                removed++;
            }
        }
        // Logged only when something was removed, and only at fine level.
        if (removed > 0) {
            plugin.getLogger().fine("Removed " + removed + " orphaned hologram display entities.");
        }
    }

    public static void purgeViewDisplays(
            @NotNull HologramEntityTags tags,
            @NotNull String hologramId,
            @NotNull UUID viewerId,
            @NotNull Location anchor,
            double radius
    ) {
        World world = anchor.getWorld();
        if (world == null) {
            return;
        }
        // Searches a box extending radius along each axis from the anchor.
        for (Entity entity : world.getNearbyEntities(anchor, radius, radius, radius)) {
            // Skips entities with no hologram id and those tagged for a different hologram.
            if (tags.readHologramId(entity).filter(hologramId::equals).isEmpty()) {
                continue;
            }
            UUID entityViewer = tags.readOwnerUuid(entity);
            // Displays with no owner UUID, or owned by another viewer, are kept.
            if (entityViewer == null || !entityViewer.equals(viewerId)) {
                continue;
            }
            entity.remove();
        }
    }

    /**
     * Removes legacy full-block bar text displays near a hologram anchor, except those in {@code exempt}.
     */
    public static void purgeLegacySliderBarsNear(
            @NotNull Location anchor,
            double radius,
            @Nullable Set<Display> exempt
    ) {
        World world = anchor.getWorld();
        if (world == null) {
            return;
        }
        // A null exempt set means nothing is kept back.
        Set<Display> keep = exempt != null ? exempt : Set.of();
        for (Entity entity : world.getNearbyEntities(anchor, radius, radius, radius)) {
            if (!(entity instanceof TextDisplay display) || keep.contains(entity)) {
                continue;
            }
            if (isLegacyOrphanBar(display)) {
                display.remove();
            }
        }
    }

    static boolean isLegacyOrphanBar(@NotNull TextDisplay display) {
        String plain = PlainTextComponentSerializer.plainText()
                .serialize(display.text())
                .strip();
        // Blank or whitespace-only text is never treated as a bar.
        if (plain.isEmpty()) {
            return false;
        }
        Vector3f scale = display.getTransformation().getScale();
        float sx = scale.x();
        float sy = scale.y();
        // A single full block counts only when flattened and of bar width. For example, scale
        // x=1.0 with y=0.1 counts, while y=0.2 or x=3.0 does not.
        if (plain.equals("\u2588") && sy > 0f && sy <= 0.12f && sx >= 0.4f && sx <= 2.5f) {
            return true;
        }
        // Text of two or more characters, all drawn from the three listed code points, counts when
        // both scales are at most 2.5. A single such character other than the full block returns
        // false.
        if (plain.length() > 1 && plain.chars().allMatch(ch -> ch == 0x2588 || ch == 0x2500 || ch == 0x25AC)) {
            return sx <= 2.5f && sy <= 2.5f;
        }
        return false;
    }
}
