// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;

/** Finds the format of a schematic file by its extension; null when none fits. */
public final class ClipboardFormats {
    private ClipboardFormats() {
    }

    public static ClipboardFormat findByFile(File file) {
        return file.getName().endsWith(".schem") ? BuiltInClipboardFormat.SPONGE_SCHEMATIC : null;
    }
}
