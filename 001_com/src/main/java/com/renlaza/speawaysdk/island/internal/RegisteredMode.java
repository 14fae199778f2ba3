/*
 * One registered game mode on this server: its provider and options, whether its islands are
 * hosted here, its world, and the island grid with the slots in use. Slot n is the cell in column
 * n % SIDE and row n / SIDE of a square grid whose cells are the mode's spacing wide; a slot's
 * centre is the middle of its cell and slot 0 is centred on 0,0. Reserving takes the lowest free
 * slot; slots are guarded by the mode's own lock, so they can be released from any thread.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.api.GameModeOptions;
import com.renlaza.speawaysdk.island.api.GameModeProvider;
import com.renlaza.speawaysdk.island.api.IslandTemplate;
import com.renlaza.speawaysdk.island.internal.config.IslandEngineConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RegisteredMode {

    /** Cells per grid side, so a mode holds SIDE * SIDE islands per server. */
    static final int SIDE = 100;

    private final GameModeProvider provider;
    private final GameModeOptions options;
    private final Map<Material, Integer> blockValues;
    private final boolean hosted;
    private final Grid grid;
    private final Set<Integer> occupied = new HashSet<>();
    private volatile World world;

    public RegisteredMode(@NotNull GameModeProvider provider, @NotNull IslandEngineConfig config, boolean hosted) {
        this.provider = provider;
        this.options = provider.options();
        this.blockValues = Map.copyOf(provider.blockValues());
        this.hosted = hosted;
        this.grid = new Grid(options.spacing());
    }

    public @NotNull String id() { return provider.id(); }
    public @NotNull GameModeProvider provider() { return provider; }
    public boolean hosted() { return hosted; }
    public @NotNull GameModeOptions options() { return options; }
    public @NotNull Map<Material, Integer> blockValues() { return blockValues; }
    public @NotNull Grid grid() { return grid; }

    /** The island world, or null for a mode hosted elsewhere. */
    public @Nullable World world() { return world; }

    public void world(@NotNull World world) { this.world = world; }

    public @NotNull Optional<IslandTemplate> template(@NotNull String id) {
        return provider.templates().stream().filter(template -> template.id().equals(id)).findFirst();
    }

    public synchronized void loadOccupied(@NotNull Set<Integer> slots) {
        occupied.addAll(slots);
    }

    /** Takes the lowest free slot; empty when the grid is full. */
    public synchronized @NotNull OptionalInt reserveSlot() {
        for (int slot = 0; slot < SIDE * SIDE; slot++) {
            if (occupied.add(slot)) return OptionalInt.of(slot);
        }
        return OptionalInt.empty();
    }

    public synchronized void releaseSlot(int slot) {
        occupied.remove(slot);
    }

    /** The square grid of island cells. */
    public static final class Grid {
        private final int spacing;

        Grid(int spacing) {
            this.spacing = spacing;
        }

        /** The slot whose cell holds the block column, or -1 outside the grid. */
        public int slotAt(int x, int z) {
            int column = Math.floorDiv(x + spacing / 2, spacing);
            int row = Math.floorDiv(z + spacing / 2, spacing);
            if (column < 0 || row < 0 || column >= SIDE || row >= SIDE) return -1;
            return row * SIDE + column;
        }

        public int centerX(int slot) {
            return (slot % SIDE) * spacing;
        }

        public int centerZ(int slot) {
            return (slot / SIDE) * spacing;
        }
    }
}
