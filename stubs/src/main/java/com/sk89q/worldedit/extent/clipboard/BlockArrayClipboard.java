// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;

/** The clipboard a reader returns: the region's size only. */
public record BlockArrayClipboard(BlockVector3 getDimensions) implements Clipboard {
}
