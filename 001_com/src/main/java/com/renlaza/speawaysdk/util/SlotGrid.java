/*
 * Allocates numbered slots 0 to slotCount - 1. nextAvailableSlot claims the lowest free slot, so
 * freed slots are reused before higher ones; releaseSlot frees one again. All methods lock the
 * grid, since slots are released from future callbacks on other threads.
 */
package com.renlaza.speawaysdk.util;

import java.util.BitSet;
import java.util.OptionalInt;

public final class SlotGrid {

    private final int slotCount;
    private final BitSet used = new BitSet();

    public SlotGrid(int slotCount) {
        this.slotCount = slotCount;
    }

    public synchronized OptionalInt nextAvailableSlot() {
        int slot = used.nextClearBit(0);
        if (slot >= slotCount) {
            return OptionalInt.empty();
        }
        used.set(slot);
        return OptionalInt.of(slot);
    }

    public synchronized void releaseSlot(int slotIndex) {
        if (slotIndex >= 0 && slotIndex < slotCount) {
            used.clear(slotIndex);
        }
    }

    public synchronized boolean isSlotAvailable(int slotIndex) {
        return slotIndex >= 0 && slotIndex < slotCount && !used.get(slotIndex);
    }
}
