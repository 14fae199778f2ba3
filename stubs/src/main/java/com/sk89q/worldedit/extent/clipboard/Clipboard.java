// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;

/** A copied region; the stand-in keeps only its size. */
public interface Clipboard {
    BlockVector3 getDimensions();
}
