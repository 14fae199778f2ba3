// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;

/** Holds a clipboard for pasting. The stand-in clipboard has no blocks, so its paste places none. */
public final class ClipboardHolder {
    private final Clipboard clipboard;

    public ClipboardHolder(Clipboard clipboard) {
        this.clipboard = clipboard;
    }

    public PasteBuilder createPaste(Extent target) {
        return new PasteBuilder();
    }

    /** Where to paste; build gives the operation. */
    public static final class PasteBuilder {
        private BlockVector3 to;

        public PasteBuilder to(BlockVector3 to) {
            this.to = to;
            return this;
        }

        public Operation build() {
            return () -> { };
        }
    }
}
