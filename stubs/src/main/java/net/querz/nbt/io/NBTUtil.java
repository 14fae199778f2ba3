// Stand-in for the NBT library type net.querz.nbt.io.NBTUtil (no registry serves it): reading is handed on
// to net.kyori:adventure-nbt, and its tags are turned into the net.querz.nbt.tag types.
package net.querz.nbt.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.NumberTag;
import net.querz.nbt.tag.Tag;

public final class NBTUtil {
    private NBTUtil() {
    }

    public static NamedTag read(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            Map.Entry<String, CompoundBinaryTag> root = BinaryTagIO.reader(Long.MAX_VALUE)
                    .readNamed(in, gzip ? BinaryTagIO.Compression.GZIP : BinaryTagIO.Compression.NONE);
            return new NamedTag(root.getKey(), convert(root.getValue()));
        } catch (RuntimeException e) {
            // adventure-nbt refuses malformed input (e.g. an unknown tag id) unchecked; the caller expects IOException
            throw new IOException("Malformed NBT in " + file + ": " + e.getMessage(), e);
        }
    }

    private static Tag<?> convert(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) {
            CompoundTag out = new CompoundTag();
            for (Map.Entry<String, ? extends BinaryTag> e : compound) {
                out.getValue().put(e.getKey(), convert(e.getValue()));
            }
            return out;
        }
        if (tag instanceof NumberBinaryTag number) {
            // Every numeric width becomes the one generic NumberTag here, unlike the real library,
            // which gives ByteTag, ShortTag, IntTag, LongTag, FloatTag or DoubleTag.
            return new NumberTag<>(number.numberValue());
        }
        if (tag instanceof ByteArrayBinaryTag bytes) {
            return new Tag<>(bytes.value());
        }
        if (tag instanceof IntArrayBinaryTag ints) {
            return new Tag<>(ints.value());
        }
        if (tag instanceof StringBinaryTag string) {
            return new Tag<>(string.value());
        }
        // List and long-array tags stay as their adventure-nbt objects inside a plain Tag here,
        // unlike the real library, which gives ListTag and LongArrayTag.
        return new Tag<>(tag);
    }
}
