/*
 * Soft hook to WorldGuard, by reflection only: a hologram may not stand in a region named in the
 * config's blockedRegions. With no blocked regions, without an enabled plugin named WorldGuard, or
 * when the lookup fails at run time (logged), every location is allowed. Region ids are compared
 * without regard to case.
 */
package com.renlaza.speawaysdk.hologram.integration;

import com.renlaza.speawaysdk.hologram.config.HologramConfig;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class WorldGuardRegionGuard {

    private final Plugin plugin;
    private final HologramConfig config;

    public WorldGuardRegionGuard(@NotNull Plugin plugin, @NotNull HologramConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Each call repeats the whole reflective lookup, since nothing is cached, and blockedRegions
     * is read afresh from the config every time.
     */
    public boolean allows(@NotNull Location location) {
        List<String> blocked = config.blockedRegions();
        // Both checks come before any reflection, so with an empty list WorldGuard is never
        // touched and nothing is logged.
        if (blocked.isEmpty() || !plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard")) {
            return true;
        }
        try {
            Plugin worldGuard = plugin.getServer().getPluginManager().getPlugin("WorldGuard");
            // The WorldGuard and WorldEdit classes are looked up through WorldGuard's own class
            // loader rather than this plugin's.
            ClassLoader loader = worldGuard.getClass().getClassLoader();
            // WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
            //     .getApplicableRegions(BukkitAdapter.adapt(location))
            Object instance = Class.forName("com.sk89q.worldguard.WorldGuard", true, loader)
                    .getMethod("getInstance").invoke(null);
            Object platform = instance.getClass().getMethod("getPlatform").invoke(instance);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);
            Object adapted = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, loader)
                    .getMethod("adapt", Location.class).invoke(null, location);
            Object regions = null;
            // The overload is found by scanning rather than getMethod because its parameter type
            // is a WorldEdit class not named here; the first one-argument getApplicableRegions
            // that accepts the adapted value wins.
            for (Method method : query.getClass().getMethods()) {
                if (method.getName().equals("getApplicableRegions") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(adapted)) {
                    regions = method.invoke(query, adapted);
                    break;
                }
            }
            // With no matching overload, throwing hands control to the catch below, which allows
            // the location.
            if (regions == null) {
                throw new NoSuchMethodException("getApplicableRegions");
            }
            for (Object region : (Iterable<?>) regions) {
                String id = (String) region.getClass().getMethod("getId").invoke(region);
                // For example, blocked "Spawn" matches a region id "spawn"; one blocked region
                // among several applicable ones is enough to refuse.
                if (blocked.stream().anyMatch(id::equalsIgnoreCase)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("WorldGuard region lookup failed, holograms are not limited by region: " + t);
            return true;
        }
    }
}
