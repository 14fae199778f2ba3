/*
 * A loaded schematic file with its size. The handle is what the loader that made it pastes from:
 * the parsed SchematicData for the native loader, a WorldEdit clipboard for the WorldEdit/FAWE
 * loader.
 */
package com.renlaza.speawaysdk.schematic;

import java.nio.file.Path;

public record Schematic(Path path, Object handle, int width, int height, int depth) {

    /**
     * Same as the canonical constructor; key has no effect.
     */
    public Schematic(Path path, Object handle, int width, int height, int depth, int key) {
        this(path, handle, width, height, depth);
    }

    /**
     * Returns the handle; key has no effect.
     */
    public Object handle(int key) {
        return handle;
    }
}
