// WorldEdit/FAWE stand-in (not the real API): written from the SDK's reflective calls in FAWESchematicLoader.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import java.io.IOException;
import java.io.InputStream;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

/** Reads a gzipped Sponge .schem root (Width, Height, Length) through adventure-nbt. */
public final class SpongeSchematicReader implements ClipboardReader {
    private final InputStream in;

    SpongeSchematicReader(InputStream in) {
        this.in = in;
    }

    @Override
    public Clipboard read() throws IOException {
        CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP);
        return new BlockArrayClipboard(BlockVector3.at(root.getShort("Width"), root.getShort("Height"), root.getShort("Length")));
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
