// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.function.operation;

/** Runs operations. */
public final class Operations {
    private Operations() {
    }

    public static void complete(Operation operation) {
        operation.run();
    }
}
