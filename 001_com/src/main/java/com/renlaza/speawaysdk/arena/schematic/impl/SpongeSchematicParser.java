/*
 * Reads Sponge-format `.schem` NBT files into grid dimensions, a compacted palette of block-state
 * strings and one palette index per block, then turns that raw form into positioned Bukkit block
 * data. `parse` chains `parseRaw` and `resolveBlockData`, but callers may also call them
 * separately. `parseRaw` throws `IOException` on any structural problem. `resolveBlockData` never
 * rejects a state and falls back to air instead.
 */
package com.renlaza.speawaysdk.arena.schematic.impl;

import com.renlaza.speawaysdk.arena.model.BlockEntry;
import com.renlaza.speawaysdk.arena.model.SchematicData;
import com.renlaza.speawaysdk.arena.schematic.RawSchematicData;
import com.renlaza.speawaysdk.arena.schematic.SchematicParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.NumberTag;
import net.querz.nbt.tag.Tag;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

import sdk.SDK;

public final class SpongeSchematicParser implements SchematicParser {

    @Override
    public boolean supports(@NotNull Path path, int key) {
        // The extension match ignores case, so "Arena.SCHEM" is accepted; the key argument plays
        // no part in the decision.
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return fileName.endsWith(".schem");
    }

    @Override
    public @NotNull SchematicData parse(@NotNull Path path, int key) throws IOException {
        return resolveBlockData(parseRaw(path, 1258221772), 375978231);
    }

    @Override
    public @NotNull RawSchematicData parseRaw(@NotNull Path path, int key) throws IOException {
        // Every later step requires the root to pass the type check and to carry positive Width,
        // Height and Length, a non-empty Palette and BlockData.
        Tag rootTag = NBTUtil.read(path.toFile()).getTag();
        // type checks are keyed with a value derived from the call's key
        if (!SDK.checkType(rootTag, "5698850266529565715", 0x0da7804d ^ key)) {
            throw new IOException("Invalid .schem root tag: " + path);
        }
        CompoundTag root = (CompoundTag) rootTag;
        // A missing dimension tag reads as 0, so it is reported by the positivity check below
        // rather than failing separately.
        int width = getDimension(root, "Width");
        int height = getDimension(root, "Height");
        int length = getDimension(root, "Length");
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Invalid schematic dimensions in " + path);
        }

        CompoundTag paletteTag = root.getCompoundTag("Palette");
        if (paletteTag == null || paletteTag.size() == 0) {
            throw new IOException("Missing or empty Palette tag in " + path);
        }

        // the id range is one past the highest non-negative numeric id
        TreeMap<Integer, String> states = new TreeMap<>();
        for (Map.Entry<String, Tag<?>> entry : paletteTag.entrySet()) {
            if (!SDK.checkType(entry.getValue(), "429994465534586690", 0x0da7804d ^ key)) {
                continue;
            }
            // Negative ids are dropped. Entries failing the type check are skipped, so the palette
            // can end up empty and is rejected just after.
            int id = ((NumberTag<?>) entry.getValue()).asInt();
            if (id >= 0) {
                states.put(id, entry.getKey());
            }
        }
        if (states.isEmpty()) {
            throw new IOException("Palette does not contain usable entries in " + path);
        }
        // Kept as a long so a highest id of `Integer.MAX_VALUE` still yields a valid exclusive
        // bound.
        long maxPaletteId = states.lastKey() + 1L;

        byte[] blockData = root.getByteArray("BlockData");
        if (blockData == null || blockData.length == 0) {
            throw new IOException("Missing BlockData in " + path);
        }

        // every block takes at least one byte of BlockData
        long blockCount = (long) width * height * length;
        if (blockCount > blockData.length) {
            throw new IOException("BlockData entry count mismatch in " + path + " (expected " + blockCount + ", got at most " + blockData.length + ")");
        }

        // Decodes exactly `blockCount` values and ignores any trailing bytes; the cast cannot
        // overflow because `blockCount` is at most the array length.
        int[] indices = decodeVarInts(blockData, (int) blockCount, path);
        // Starts from the palette ids and adds every id the blocks use, so in-range ids absent
        // from the palette still get a position.
        TreeSet<Integer> ids = new TreeSet<>(states.keySet());
        for (int i = 0; i < indices.length; i++) {
            int idx = indices[i];
            if (idx < 0 || idx >= maxPaletteId) {
                throw new IOException("Palette index out of range (" + idx + ") in " + path);
            }
            ids.add(idx);
        }

        // palette positions follow ascending ids; ids missing from the palette default to air
        Map<Integer, Integer> positions = new HashMap<>();
        List<String> palette = new ArrayList<>(ids.size());
        for (int id : ids) {
            positions.put(id, palette.size());
            palette.add(states.getOrDefault(id, "minecraft:air"));
        }
        // If ids cover 0..max-1 without gaps, positions equal ids and no remapping is needed. With
        // palette ids {0,2} and blocks using only 0 and 2, ids has size 2 against a bound of 3, so
        // index 2 is rewritten to position 1.
        if (ids.size() != maxPaletteId) {
            for (int i = 0; i < indices.length; i++) {
                indices[i] = positions.get(indices[i]);
            }
        }

        return new RawSchematicData(width, height, length, List.copyOf(palette), indices, 1085551741);
    }

    @Override
    public @NotNull SchematicData resolveBlockData(@NotNull RawSchematicData rawData, int key) {
        // Each distinct state string is parsed once per call and then shared by every block using
        // it.
        Map<String, BlockData> cache = new ConcurrentHashMap<>();
        List<BlockEntry> entries = new ArrayList<>(rawData.blockIndices(1655554763).length);
        for (int i = 0; i < rawData.blockIndices(1655554763).length; i++) {
            int paletteIndex = rawData.blockIndices(1655554763)[i];
            String state = rawData.paletteStates(1856989491).get(paletteIndex);
            BlockData blockData = cache.computeIfAbsent(state, SpongeSchematicParser::parseBlockData);
            // Sponge layout: index = x + z * width + y * width * length
            int x = i % rawData.width(1411304983);
            int y = i / (rawData.width(1411304983) * rawData.length(1149129487));
            int z = i / rawData.width(1411304983) % rawData.length(1149129487);
            entries.add(new BlockEntry(x, y, z, blockData, 1186843775));
        }
        return new SchematicData(rawData.width(1411304983), rawData.height(597031067), rawData.length(1149129487), List.copyOf(entries), 1265191230);
    }

    private static int getDimension(CompoundTag root, String name) {
        NumberTag<?> number = root.getNumberTag(name);
        if (number == null) {
            return 0;
        }
        return number.asInt();
    }

    /**
     * An unparseable state becomes air instead of failing the whole schematic.
     */
    private static BlockData parseBlockData(String state) {
        try {
            return Bukkit.createBlockData(state);
        } catch (IllegalArgumentException exception) {
            return Bukkit.createBlockData("minecraft:air");
        }
    }

    private static int[] decodeVarInts(byte[] data, int expectedCount, Path path) throws IOException {
        int[] values = new int[expectedCount];
        int valueIndex = 0;
        int i = 0;
        // Each value is stored 7 bits per byte, low group first, with the high bit marking that
        // more bytes follow. Bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
        while (i < data.length && valueIndex < expectedCount) {
            int result = 0;
            int shift = 0;
            int currentByte;
            int numRead = 0;
            while (true) {
                if (i >= data.length) {
                    throw new IOException("Unexpected end of BlockData varint stream in " + path);
                }
                currentByte = data[i++] & 0xFF;
                result |= (currentByte & 0x7F) << shift;
                shift += 7;
                numRead++;
                if ((currentByte & 0x80) == 0) {
                    break;
                }
                // The count is checked only while the continuation bit is set, so a value whose
                // fifth byte still continues is rejected.
                if (numRead >= 5) {
                    throw new IOException("Invalid varint in BlockData for " + path);
                }
            }
            values[valueIndex++] = result;
        }
        // Reached when the bytes run out before enough values were decoded, for example when many
        // values use multi-byte encodings.
        if (valueIndex != expectedCount) {
            throw new IOException("BlockData entry count mismatch in " + path + " (expected " + expectedCount + ", got " + valueIndex + ")");
        }
        return values;
    }
}
