/*
 * Hands out numbered slots from a SlotGrid and turns each slot number into an X offset, so that
 * instances placed one per slot sit side by side along X. Each slot is as wide as the widest
 * instance plus a buffer gap.
 */
package com.renlaza.speawaysdk.arena.slot;

import com.renlaza.speawaysdk.util.SlotGrid;

import java.util.OptionalInt;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public final class InstanceSlotPool {

    private final SlotGrid slotGrid;
    private final int maxSlotWidth;
    private final int bufferBlocks;

    private static int saltSeed = 0;

    private transient int mixedState;

    static {
        saltSeed = 0xec3432d6 ^ new Random(-7174432757719725591L).nextInt();
    }

    public InstanceSlotPool(int slotCount, int maxWidth, int buffer) {
        mixedState = 0x133ca71a ^ saltSeed;
        this.slotGrid = new SlotGrid(slotCount);
        // Width is raised to at least 1 and the buffer to at least 0, so slotSize is never below
        // 1.
        this.maxSlotWidth = Math.max(1, maxWidth);
        this.bufferBlocks = Math.max(0, buffer);
    }

    @NotNull
    public OptionalInt acquireSlot() {
        return slotGrid.nextAvailableSlot();
    }

    public void releaseSlot(int slotIndex) {
        slotGrid.releaseSlot(slotIndex);
    }

    public int slotSize() {
        return maxSlotWidth + bufferBlocks;
    }

    public int instanceOffsetX(int slotIndex) {
        // Slots sit end to end along X. With a width of 64 and a buffer of 16, each slot spans 80
        // blocks, so slot 3 starts at X = 240.
        return slotIndex * slotSize();
    }

    public int maxSlotWidth() {
        return maxSlotWidth;
    }

    public boolean isAvailable(int slotIndex) {
        return slotGrid.isSlotAvailable(slotIndex);
    }
}
