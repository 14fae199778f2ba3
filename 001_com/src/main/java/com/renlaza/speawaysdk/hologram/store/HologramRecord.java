/*
 * One stored hologram: its id (the file name), where it stands, the lines it shows and, when set,
 * the server a click on it sends the player to.
 */
package com.renlaza.speawaysdk.hologram.store;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record HologramRecord(
        String id,
        @Nullable String world,
        double x,
        double y,
        double z,
        List<String> lines,
        @Nullable String server) {
}
