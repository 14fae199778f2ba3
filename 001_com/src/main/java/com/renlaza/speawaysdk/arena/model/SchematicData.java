/*
 * A parsed schematic: its size along X (width), Y (height) and Z (depth, the schematic's length)
 * and every block with its position relative to the paste origin. The parsers hand in a list that
 * is already unmodifiable.
 */
package com.renlaza.speawaysdk.arena.model;

import java.util.List;

public record SchematicData(int width, int height, int depth, List<BlockEntry> blocks) {

    /**
     * Same as the canonical constructor; key has no effect.
     */
    public SchematicData(int width, int height, int depth, List<BlockEntry> blocks, int key) {
        this(width, height, depth, blocks);
    }

    // The keyed accessors return the components; key has no effect.
    public int width(int key) {
        return width;
    }

    public int height(int key) {
        return height;
    }

    public int depth(int key) {
        return depth;
    }

    public List<BlockEntry> blocks(int key) {
        return blocks;
    }
}
