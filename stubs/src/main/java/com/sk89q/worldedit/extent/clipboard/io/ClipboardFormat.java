// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;

/** A schematic file format that can read clipboards. */
public interface ClipboardFormat {
    ClipboardReader getReader(InputStream in) throws IOException;
}
