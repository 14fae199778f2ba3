// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.world;

/** WorldEdit's view of a server world. */
public interface World {
}
