/*
 * Reads Sponge .schem files in two stages. parseRaw loads the NBT root, validates the Width,
 * Height and Length dimensions, rebuilds the palette as an index-ordered list of block-state
 * strings, and decodes the varint BlockData stream into one palette index per block.
 * resolveBlockData then turns those indices into Bukkit BlockData placed at x, y, z positions, and
 * parse simply chains the two. Every malformed input surfaces as an IOException naming the path,
 * so callers get either a complete result or an exception.
 */
package com.renlaza.speawaysdk.arena.schematic.impl;

import com.renlaza.speawaysdk.arena.model.BlockEntry;
import com.renlaza.speawaysdk.arena.model.SchematicData;
import com.renlaza.speawaysdk.arena.schematic.RawSchematicData;
import com.renlaza.speawaysdk.arena.schematic.SchematicParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import talroro.BitMix;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.NumberTag;
import net.querz.nbt.tag.Tag;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

import sdk.SDK;

/**
 * Parses Sponge {@code .schem} schematics.
 */
public final class SpongeSchematicParser implements SchematicParser {

    @Override
    public boolean supports(@NotNull Path path, int key) {
        // Matching is case-insensitive, so arena.SCHEM is accepted; the key argument plays no part
        // in the decision.
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".schem");
    }

    @Override
    public @NotNull SchematicData parse(@NotNull Path path, int key) throws IOException {
        // Both stages run in sequence on the calling thread; the incoming key is not forwarded,
        // and each stage receives its own fixed value.
        RawSchematicData rawSchematicData = parseRaw(path, 748708613);
        return resolveBlockData(rawSchematicData, 1565008077);
    }

    @Override
    public @NotNull RawSchematicData parseRaw(@NotNull Path path, int key) throws IOException {
        // The keys handed to SDK.checkType are derived from the call key
        int flow = 0x8878e3b ^ (0x69b6cba ^ (0x2de1e4ac ^ (0x48aea208 ^ (0x5cfe1a55 ^ key))));
        // The whole file is loaded up front, and any read error propagates out of this method as
        // an IOException before the checks below run.
        Tag<?> root = NBTUtil.read(path.toFile()).getTag();
        if (SDK.checkType(root, "-2581820924869377542", 0x44161ab9 ^ flow)) {
            flow = 0x5f971635 ^ (0x434de988 ^ flow);
            if (BitMix.mixOrZero(flow) == 123320140) {
                flow ^= 0x22c33e78;
            }

            // A missing dimension tag reads as 0 through getDimension, which the positivity check
            // below turns into an IOException.
            int width = getDimension((CompoundTag) root, "Width");
            int height = getDimension((CompoundTag) root, "Height");
            int length = getDimension((CompoundTag) root, "Length");
            if (width <= 0 || height <= 0 || length <= 0) {
                throw new IOException("Invalid schematic dimensions in " + path);
            }

            CompoundTag paletteTag = ((CompoundTag) root).getCompoundTag("Palette");
            if (paletteTag == null || paletteTag.size() == 0) {
                throw new IOException("Missing or empty Palette tag in " + path);
            }

            flow ^= 0x561b73b9;
            int maxIndex = 0;
            // This first pass only sizes the list: maxIndex ends as one past the highest
            // non-negative palette index, so {stone:0, dirt:3} gives 4, and negative indices are
            // skipped.
            for (Object entry : paletteTag.entrySet()) {
                Object value = ((Map.Entry) entry).getValue();
                if (SDK.checkType(value, "4292530077999188759", 0x57809f3d ^ (0x7b9437f8 ^ flow))) {
                    int index = ((NumberTag) value).asInt();
                    if (index < 0) {
                        continue;
                    }
                    if (index >= maxIndex) {
                        maxIndex = index + 1;
                    }
                }
            }
            if (BitMix.mixOrZero(flow) == 250450990) {
                flow ^= 0x11b26546;
            }
            if (maxIndex == 0) {
                throw new IOException("Palette does not contain usable entries in " + path);
            }

            flow = 0x2e13089d ^ (0x5392c1a ^ (flow ^ 1506610196));
            // Gaps in the palette numbering stay minecraft:air, so the example above becomes
            // [stone, air, air, dirt]; if two states share an index, whichever entry the map
            // iterates last wins.
            List<String> paletteEntries = new ArrayList<>(Collections.nCopies(maxIndex, "minecraft:air"));
            for (Object entry : paletteTag.entrySet()) {
                Object value = ((Map.Entry) entry).getValue();
                if (SDK.checkType(value, "4292530077999188759", 0x23c39ab2 ^ (0x7bd62d38 ^ (0x1754529a ^ flow)))) {
                    int index = ((NumberTag) value).asInt();
                    if (index >= 0 && index < maxIndex) {
                        paletteEntries.set(index, (String) ((Map.Entry) entry).getKey());
                    }
                }
            }

            byte[] rawData = ((CompoundTag) root).getByteArray("BlockData");

            if (rawData == null || rawData.length == 0) {
                throw new IOException("Missing BlockData in " + path);
            }
            // One varint is expected per block, width * height * length in total. Each decoded
            // index is then checked against the palette size so that resolveBlockData can look
            // them up without bounds errors.
            int[] indices = decodeVarInts(rawData, width * height * length, path);
            for (int idx : indices) {
                if (idx < 0 || idx >= paletteEntries.size()) {
                    throw new IOException("Palette index out of range (" + idx + ") in " + path);
                }
            }
            // The palette is handed over as an unmodifiable copy.
            return new RawSchematicData(width, height, length, List.copyOf(paletteEntries), indices, 1534514446);
        }
        throw new IOException("Invalid .schem root tag: " + path);

    }

    @Override
    public @NotNull SchematicData resolveBlockData(@NotNull RawSchematicData raw, int key) {
        // The cache is local to this call, so each distinct state string is parsed by Bukkit once
        // per schematic rather than once per block.
        Map<String, BlockData> paletteCache = new ConcurrentHashMap<>();
        List<BlockEntry> blocks = new ArrayList<>(raw.blockIndices(829535547).length);

        for (int i = 0; i < raw.blockIndices(829535547).length; i++) {
            int paletteIdx = raw.blockIndices(829535547)[i];
            BlockData blockData = paletteCache.computeIfAbsent(raw.paletteStates(1908648302).get(paletteIdx), SpongeSchematicParser::parseBlockData);
            // Indices run x fastest, then z, then y, i.e. i = (y * length + z) * width + x. With
            // width 4 and length 3, i = 17 gives x = 1, y = 17 / 12 = 1 and z = (17 / 4) % 3 = 1.
            int x = i % raw.width(1082944898);
            int y = i / (raw.width(1082944898) * raw.length(2115158885));
            int z = (i / raw.width(1082944898)) % raw.length(2115158885);
            blocks.add(new BlockEntry(x, y, z, blockData, 284372265));
        }
        return new SchematicData(raw.width(1082944898), raw.height(1229479930), raw.length(2115158885), List.copyOf(blocks),553002859);
    }

    private static int getDimension(CompoundTag root, String name) {
        NumberTag tag = root.getNumberTag(name);
        return tag != null ? tag.asInt() : 0;
    }

    // Block states Bukkit cannot parse fall back to air
    private static BlockData parseBlockData(String state) {
        try {
            return Bukkit.createBlockData(state);
        } catch (IllegalArgumentException ex) {
            return Bukkit.createBlockData("minecraft:air");
        }
    }

    /**
     * Decodes little-endian base-128 varints: each byte contributes its low 7 bits, lowest group
     * first, and a set high bit means another byte follows. For example, the bytes 0xAC 0x02 give
     * 0x2C | (0x02 << 7) = 300.
     */
    private static int[] decodeVarInts(byte[] data, int expectedSize, Path path) throws IOException {
        int[] values = new int[expectedSize];
        int count = 0;
        int i = 0;
        // Decoding stops once expectedSize values have been read, so any trailing bytes are
        // ignored. Running out of bytes early leaves count short and triggers the mismatch error
        // below.
        while (i < data.length && count < expectedSize) {
            int value = 0;
            int shift = 0;
            int bytesUsed = 0;
            while (true) {
                if (i >= data.length) {
                    // A varint cut off by the end of the array is rejected instead of being
                    // returned half-built.
                    throw new IOException("Unexpected end of BlockData varint stream in " + path);
                }
                int b = data[i++] & 255;
                value |= (b & 127) << shift;
                shift += 7;
                bytesUsed++;
                if ((b & 128) == 0) {
                    break;
                }
                if (bytesUsed >= 5) {
                    throw new IOException("Invalid varint in BlockData for " + path);
                }
            }
            values[count++] = value;
        }
        if (count != expectedSize) {
            throw new IOException("BlockData entry count mismatch in " + path + " (expected " + expectedSize + ", got " + count + ")");
        }
        return values;
    }
}
