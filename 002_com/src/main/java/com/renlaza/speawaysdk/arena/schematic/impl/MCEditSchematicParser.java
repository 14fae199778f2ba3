/*
 * Loads a block-palette schematic from an NBT file and turns it into positioned block states.
 * parseRaw reads the root compound, the Width/Height/Length dimensions and the Palette, then
 * decodes the BlockData varint stream into one palette index per block. resolveBlockData maps each
 * index to its state string, converts it to BlockData, and derives x, y and z from the flat
 * position. parse simply chains these two steps. Files without a non-empty Palette are rejected,
 * and the parser keeps no state between calls.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.NumberTag;
import net.querz.nbt.tag.Tag;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

import sdk.SDK;

public final class MCEditSchematicParser implements SchematicParser {
    public MCEditSchematicParser() {
    }

    @Override
    public boolean supports(@NotNull Path file, int key) {
        // The extension test is case-insensitive, so "Arena.SCHEMATIC" is accepted too.
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".schematic");
    }

    @Override
    public @NotNull SchematicData parse(@NotNull Path file, int key) throws IOException {
        RawSchematicData raw = parseRaw(file, 748708613);
        return resolveBlockData(raw, 1565008077);
    }

    @Override
    public @NotNull RawSchematicData parseRaw(@NotNull Path file, int key) throws IOException {
        Tag<?> tag = NBTUtil.read(file.toFile()).getTag();

        // the root tag must be a compound tag
        if (!SDK.checkType(tag, "-2581820924869377542", 0x73bba4c9 ^ key)) {
            throw new IOException("Invalid .schematic root tag: " + file);
        }
        
        // A missing dimension tag reads as 0 and is then rejected by the positivity check below.
        int width = getDimension((CompoundTag) tag, "Width");
        int height = getDimension((CompoundTag) tag, "Height");
        int length = getDimension((CompoundTag) tag, "Length");
        
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Invalid schematic dimensions in " + file);
        }

        CompoundTag palette = ((CompoundTag) tag).getCompoundTag("Palette");
        
        if (palette == null || palette.size() <= 0) {
            throw new IOException("Legacy numeric-id .schematic format is not supported yet: " + file + ". Export with a palette-based schematic format (.schem) instead.");
        }
            
        return parsePaletteSchematicRaw(file, (CompoundTag) tag, palette, width, height, length);
    }

    @Override
    public @NotNull SchematicData resolveBlockData(@NotNull RawSchematicData raw, int key) {
        Map<String, BlockData> blockDataCache = new HashMap<>();
        List<BlockEntry> entries = new ArrayList<>(raw.blockIndices(829535547).length);

        // Blocks are stored x-fastest, then z, then y: i = x + z*width + y*width*length.
        for (int i = 0; i < raw.blockIndices(829535547).length; ++i) {
            int paletteId = raw.blockIndices(829535547)[i];
            String bsName = raw.paletteStates(1908648302).get(paletteId);
            // The cache means each distinct state string is parsed into BlockData only once per
            // call, however many blocks use it.
            BlockData data = blockDataCache.computeIfAbsent(bsName, MCEditSchematicParser::parseBlockData);

            // Example with width 4 and length 3 at i = 17: x = 17 % 4 = 1, y = 17 / 12 = 1, z =
            // (17 / 4) % 3 = 1, and 1 + 1*4 + 1*12 gives 17 back.
            int x = i % raw.width(1082944898);
            int y = i / (raw.width(1082944898) * raw.length(2115158885));
            int z = i / raw.width(1082944898) % raw.length(2115158885);
            
            entries.add(new BlockEntry(x, y, z, data, 284372265));
        }

        // List.copyOf yields an unmodifiable list, so callers cannot alter the parsed blocks.
        return new SchematicData(raw.width(1082944898), raw.height(1229479930), raw.length(2115158885),
                List.copyOf(entries), 553002859);
    }

    private static @NotNull RawSchematicData parsePaletteSchematicRaw(@NotNull Path file, @NotNull CompoundTag root, @NotNull CompoundTag palette, int width, int height, int length) throws IOException {
        Map<Integer, String> paletteIds = new HashMap<>();
        
        for (Map.Entry<String, Tag<?>> entry : palette.entrySet()) {
            // only numeric palette ids are taken
            if (!SDK.checkType(entry.getValue(), "4292530077999188759", 0x5f1bc7cc)) continue;
        
            int paletteId = ((NumberTag<?>) entry.getValue()).asInt();
        
            // Negative ids are dropped, so they can never occupy a slot in the state list.
            if (paletteId < 0) continue;
            
            paletteIds.put(paletteId, entry.getKey());
        }

        byte[] varInts = root.getByteArray("BlockData");
        if (varInts == null || varInts.length == 0) {
            throw new IOException("Missing BlockData in palette-based .schematic: " + file);
        }
            
        // every block takes at least one byte in the varint stream
        long area = (long) width * height;
        // Both products are computed as long, so oversized dimensions are rejected here before the
        // index array is allocated.
        if (area > varInts.length || area * length > varInts.length) {
            throw new IOException("Schematic dimensions " + width + "x" + height + "x" + length + " exceed BlockData size in " + file);
        }

        // Decoding stops once width*height*length values are read, so any trailing bytes are
        // ignored, while a short stream throws.
        int[] blockIndices = decodeVarInts(varInts, width * height * length, file);

        int maxIndex = -1;
        for (int index : blockIndices) {
            maxIndex = Math.max(maxIndex, index);
        }

        int maxPaletteId = -1;
        for (int paletteId : paletteIds.keySet()) {
            maxPaletteId = Math.max(maxPaletteId, paletteId);
        }

        // palette ids above the highest referenced index are never used
        List<String> paletteStates = new ArrayList<>(Collections.nCopies(Math.min(maxPaletteId, maxIndex) + 1, "minecraft:air"));
        for (Map.Entry<Integer, String> entry : paletteIds.entrySet()) {
            if (entry.getKey() < paletteStates.size()) {
                paletteStates.set(entry.getKey(), entry.getValue());
            }
        }

        // Every index is checked against the state list here, so resolveBlockData can look up any
        // index without a bounds failure.
        for (int index : blockIndices) {
            if (index < 0 || index >= paletteStates.size()) {
                throw new IOException("Palette index out of range (" + index + ") in " + file);
            }
        }
            
        return new RawSchematicData(
            width, height, length,
            List.copyOf(paletteStates),
            blockIndices,
            1534514446
        );
    }

    private static int getDimension(CompoundTag tag, String name) {
        NumberTag<?> nt = tag.getNumberTag(name);

        // asInt truncates or narrows whatever numeric tag type is stored.
        return nt == null ? 0 : nt.asInt();
    }

    private static BlockData parseBlockData(String state) {
        try {
            return Bukkit.createBlockData(state);
        } catch (IllegalArgumentException e) {
            // An unrecognised state string becomes air instead of failing the whole load.
            return Bukkit.createBlockData("minecraft:air");
        }
    }

    private static int[] decodeVarInts(byte[] bytes, int expectedCount, Path source) throws IOException {
        int[] indices = new int[expectedCount];
        int pos = 0;
        int found = 0;
        // Each value is little-endian base-128: the low 7 bits of each byte carry data and the
        // high bit means another byte follows.
        while (pos < bytes.length && found < expectedCount) {
            int value = 0;
            int shift = 0;
            int read = 0;
            while (true) {
                if (pos >= bytes.length) {
                    throw new IOException("Unexpected end of BlockData varint stream in " + source);
                }
                int b = bytes[pos++] & 0xFF;
                // Example: bytes 0x96 0x01 give 0x16 = 22 from the first byte, then 1 << 7 = 128,
                // so the value is 150.
                value |= (b & 0x7F) << shift;
                shift += 7;
                read++;
                if ((b & 0x80) == 0) {
                    break;
                }
                // This bounds the inner loop: a value whose fifth byte still has its continuation
                // bit set is rejected.
                if (read >= 5) {
                    throw new IOException("Invalid varint in BlockData for " + source);
                }
            }
            indices[found++] = value;
        }
        
        // The outer loop also ends when the bytes run out, so a stream holding fewer complete
        // values than expected reaches this check.
        if (found != expectedCount) {
            throw new IOException("BlockData entry count mismatch in " + source + " (expected " + expectedCount + ", got " + found + ")");
        }
    
        return indices;
    }
}
