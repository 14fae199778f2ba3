// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import java.io.Closeable;
import java.io.IOException;

/** Reads one clipboard from a stream. */
public interface ClipboardReader extends Closeable {
    Clipboard read() throws IOException;
}
