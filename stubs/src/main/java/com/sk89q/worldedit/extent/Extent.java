// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent;

/** Something blocks can be written to. */
public interface Extent {
}
