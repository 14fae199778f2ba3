// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.InputStream;

/** The formats WorldEdit ships, as enum constants with bodies (so their classes are not public). */
public enum BuiltInClipboardFormat implements ClipboardFormat {
    SPONGE_SCHEMATIC {
        @Override
        public ClipboardReader getReader(InputStream in) {
            return new SpongeSchematicReader(in);
        }
    }
}
