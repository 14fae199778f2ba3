/*
 * Drives the global animations: one task, every tick, moves the shared animation tick on and has
 * the registry redraw its animated holograms when a frame changed. start replaces a running task;
 * stop cancels it, and start may be called again afterwards.
 */
package com.renlaza.speawaysdk.hologram.animation;

import com.renlaza.speawaysdk.hologram.animation.global.GlobalAnimationRegistry;
import com.renlaza.speawaysdk.hologram.impl.HologramRegistryImpl;
import com.renlaza.speawaysdk.hologram.placeholder.PlaceholderResolver;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

public final class AnimationManager {

    private static final AnimationManager INSTANCE = new AnimationManager();

    private BukkitTask task;

    private AnimationManager() {
    }

    public static @NotNull AnimationManager getInstance() {
        return INSTANCE;
    }

    /**
     * The placeholders are the registry's own; the frames they resolve come from animations, so
     * the task needs only to advance animations and ask the registry to redraw.
     */
    public synchronized void start(
            @NotNull Plugin plugin,
            @NotNull PlaceholderResolver placeholders,
            @NotNull GlobalAnimationRegistry animations,
            @NotNull HologramRegistryImpl registry) {
        stop();
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (animations.advance()) {
                registry.refreshGlobalAnimationViews();
            }
        }, 1L, 1L);
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
