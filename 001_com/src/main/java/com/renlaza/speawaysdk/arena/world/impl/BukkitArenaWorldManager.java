/*
 * Loads or creates two named Bukkit worlds, one for staging and one for instances, through a
 * single shared path. Each call returns a future. That future completes with the world after the
 * world has been set up for arena use, or completes exceptionally with the failure. The load step
 * always runs on the main server thread. Callers off that thread therefore get a future that
 * completes on a later tick.
 */
package com.renlaza.speawaysdk.arena.world.impl;

import com.renlaza.speawaysdk.arena.world.ArenaWorldManager;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class BukkitArenaWorldManager implements ArenaWorldManager {

    private final Plugin plugin;
    private final String stagingWorldName;
    private final String instanceWorldName;

    private static int initSalt = 0;

    private transient int initState;

    static {
        initSalt = 0xde6987bc ^ new Random(4341334219338299064L).nextInt();
    }

    public BukkitArenaWorldManager(
            @NotNull Plugin plugin,
            @NotNull String stagingWorldName,
            @NotNull String instanceWorldName
    ) {
        initState = 0x29016a81 ^ initSalt;
        this.plugin = plugin;
        // Both world names are checked for null here, so ensureWorld never looks up a null name.
        this.stagingWorldName = Objects.requireNonNull(stagingWorldName, "stagingWorldName");
        this.instanceWorldName = Objects.requireNonNull(instanceWorldName, "instanceWorldName");
    }

    @Override
    @NotNull
    public CompletableFuture<World> ensureStagingWorld() {
        // Staging and instance worlds take the same load-and-configure path and differ only in
        // name.
        return ensureWorld(stagingWorldName, 1197122658);
    }

    @Override
    @NotNull
    public CompletableFuture<World> ensureInstanceWorld() {
        return ensureWorld(instanceWorldName, 1197122658);
    }

    private CompletableFuture<World> ensureWorld(String worldName, int key) {
        CompletableFuture<World> future = new CompletableFuture<>();
        Runnable createTask = () -> {
            try {
                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    // A world that is not already loaded is loaded or created with default
                    // WorldCreator settings.
                    world = Bukkit.createWorld(new WorldCreator(worldName));
                }

                // createWorld can return null. Turning that into an exception makes the future
                // fail instead of completing with null.
                if (world == null) {
                    throw new IllegalStateException("Failed to load or create world: " + worldName);
                }

                // Configuration is applied every time, including to a world that was already
                // loaded.
                configureWorld(world);
                future.complete(world);
            } catch (Throwable ex) {
                // Any failure, including the null-world case above, completes the future
                // exceptionally instead of escaping into the scheduler.
                future.completeExceptionally(ex);
            }
        };
        // World loading must happen on the main server thread.
        if (Bukkit.isPrimaryThread()) {
            createTask.run();
        } else {
            // Off the main thread the task is queued for the next tick. On the main thread it runs
            // at once, and the returned future is already complete.
            Bukkit.getScheduler().runTask(plugin, createTask);
        }
        return future;
    }

    private static void configureWorld(World world) {
        // Autosave is turned off, and time, weather, mob spawning and fire spread are frozen, so
        // the world stays unchanged between matches.
        world.setAutoSave(false);
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_FIRE_TICK, false);
    }
}
