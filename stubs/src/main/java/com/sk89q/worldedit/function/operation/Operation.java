// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.function.operation;

/** A unit of work run to its end by Operations.complete. */
public interface Operation {
    void run();
}
