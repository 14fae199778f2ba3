/*
 * Reads a palette-based NBT schematic from disk and turns it into positioned Bukkit block data.
 * parseRaw checks the root tag and the Width/Height/Length dimensions. It then builds a list of
 * block-state strings indexed by palette id and decodes the BlockData varint stream into one
 * palette index per block. resolveBlockData maps each index to a BlockData and a coordinate. parse
 * simply chains the two, while parseRaw alone yields data not yet resolved against the server's
 * block registry.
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

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.io.NamedTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.NumberTag;
import net.querz.nbt.tag.Tag;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

import sdk.SDK;

/**
 * Parser for MCEdit .schematic (NBT) files.
 *
 * Only the palette format ("Palette" + "BlockData") is supported;
 * the legacy numeric format is rejected with an IOException.
 */
public final class MCEditSchematicParser implements SchematicParser {

    @Override
    public boolean supports(@NotNull final Path path, final int key) {
        // Matches on the extension only, ignoring case, so "Arena.SCHEMATIC" is accepted even
        // though its contents are not inspected and parse may still throw.
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".schematic");
    }

    @Override
    @NotNull
    public SchematicData parse(@NotNull final Path path, final int key) throws IOException {
        final RawSchematicData raw = parseRaw(path, 1983328429);
        return resolveBlockData(raw, 1791171159);
    }

    @Override
    @NotNull
    public RawSchematicData parseRaw(@NotNull final Path path, final int key) throws IOException {
        final NamedTag root = NBTUtil.read(path.toFile());
        final Tag<?> tag = root.getTag();
        // the type check key is derived from this method's key
        if (!SDK.checkType(tag, "8413929099829050043", 0x6D889D4A ^ key)) {
            throw new IOException("Invalid .schematic root tag: " + path);
        }
        final CompoundTag c = (CompoundTag) tag;
        // A missing dimension tag comes back as 0 from getDimension, so the positivity check below
        // also catches absent tags.
        final int width = getDimension(c, "Width");
        final int height = getDimension(c, "Height");
        final int length = getDimension(c, "Length");
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Invalid schematic dimensions in " + path);
        }

        final CompoundTag palette = c.getCompoundTag("Palette");
        // A missing or empty Palette is treated as the legacy numeric-id layout and rejected.
        if (palette == null || palette.size() <= 0) {

            throw new IOException("Legacy numeric-id .schematic format is not supported yet: " + path + ". Export with a palette-based schematic format (.schem) instead.");
        }
        return parsePaletteSchematicRaw(path, c, palette, width, height, length);
    }

    @Override
    @NotNull
    public SchematicData resolveBlockData(@NotNull final RawSchematicData raw, final int key) {
        // Each distinct state string is parsed by Bukkit once, and all blocks with that state
        // share one BlockData instance.
        final Map<String, BlockData> cache = new HashMap<>();
        final List<BlockEntry> entries = new ArrayList<>(raw.blockIndices(1891988849).length);

        for (int i = 0; i < raw.blockIndices(1891988849).length; i++) {
            final int paletteIndex = raw.blockIndices(1891988849)[i];
            // Raw data built by parseRaw has every index already checked against the palette size,
            // so this lookup stays in bounds.
            final String state = raw.paletteStates(909358607).get(paletteIndex);
            final BlockData blockData = cache.computeIfAbsent(state, MCEditSchematicParser::parseBlockData);
            // Blocks are stored y-major, then z, then x, as i = x + z*width + y*width*length; with
            // width 4 and length 3, i = 17 gives x = 1, y = 17/12 = 1, z = (17/4)%3 = 1.
            final int x = i % raw.width(16200981);
            final int y = i / (raw.width(16200981) * raw.length(1257630529));
            final int z = (i / raw.width(16200981)) % raw.length(1257630529);
            entries.add(new BlockEntry(x, y, z, blockData, 1644375535));
        }
        return new SchematicData(raw.width(16200981), raw.height(56988772), raw.length(1257630529), List.copyOf(entries), 1977402772);
    }

    @NotNull
    private static RawSchematicData parsePaletteSchematicRaw(@NotNull final Path path, @NotNull final CompoundTag root, @NotNull final CompoundTag paletteTag, final int width, final int height, final int length) throws IOException {
        final List<String> palette = new ArrayList<>();
        for (final Map.Entry<String, Tag<?>> entry : paletteTag.entrySet()) {
            final Tag<?> value = entry.getValue();
            // Only entries that pass the type check are read as numbers; any other palette entry
            // is skipped.
            if (SDK.checkType(value, "3838074468566843345", 0x1BBFADE7)) {
                final int id = ((NumberTag) value).asInt();
                if (id < 0) {
                    continue;
                }
                // Ids must be below the palette tag's entry count, which caps the list length;
                // gaps are padded with air and a repeated id keeps the last key seen.
                if (id >= paletteTag.size()) {
                    throw new IOException("Palette id out of range (" + id + ") in " + path);
                }
                while (palette.size() <= id) {
                    palette.add("minecraft:air");
                }
                palette.set(id, entry.getKey());
            }
        }

        final byte[] blockDataBytes = root.getByteArray("BlockData");
        if (blockDataBytes == null || blockDataBytes.length == 0) {
            throw new IOException("Missing BlockData in palette-based .schematic: " + path);
        }
        final long totalBlocks;
        try {
            // The product is computed in long arithmetic with overflow detection, because three
            // int dimensions can exceed even a long.
            totalBlocks = Math.multiplyExact(Math.multiplyExact((long) width, height), length);
        } catch (final ArithmeticException ex) {
            throw new IOException("Invalid schematic dimensions in " + path);
        }
        // Every varint takes at least one byte, so fewer bytes than blocks can never hold enough
        // entries; this also keeps the later int cast of totalBlocks in range.
        if (totalBlocks > blockDataBytes.length) {
            throw new IOException("BlockData entry count mismatch in " + path
                    + " (expected " + totalBlocks + ", got at most " + blockDataBytes.length + ")");
        }
        final int[] paletteIndices = decodeVarInts(blockDataBytes, (int) totalBlocks, path);
        // Every index is validated here so that resolveBlockData can index the palette without
        // further checks.
        for (final int idx : paletteIndices) {
            if (idx < 0 || idx >= palette.size()) {
                throw new IOException("Palette index out of range (" + idx + ") in " + path);
            }
        }
        return new RawSchematicData(width, height, length, List.copyOf(palette), paletteIndices, 1188993800);
    }

    private static int getDimension(final CompoundTag c, final String name) {
        final NumberTag tag = c.getNumberTag(name);
        return tag != null ? tag.asInt() : 0;
    }

    @NotNull
    private static BlockData parseBlockData(@NotNull final String state) {
        try {
            // An unrecognised state string falls back to air instead of failing the whole
            // schematic.
            return Bukkit.createBlockData(state);
        } catch (final IllegalArgumentException ex) {
            return Bukkit.createBlockData("minecraft:air");
        }
    }

    /**
     * Decodes unsigned varints, low 7 bits first, with the high bit marking continuation; bytes
     * 0x96 0x01 give 0x16 | (1 << 7) = 150. Bytes left over after count values are ignored.
     */
    private static int[] decodeVarInts(final byte[] data, final int count, final Path path) throws IOException {
        final int[] result = new int[count];
        int pos = 0;
        int read = 0;
        while (pos < data.length && read < count) {
            int value = 0;
            int shiftAmount = 0;
            int consumed = 0;
            while (true) {
                if (pos >= data.length) {
                    throw new IOException("Unexpected end of BlockData varint stream in " + path);
                }
                final int b = data[pos++] & 0xFF;
                value |= (b & 0x7F) << shiftAmount;
                shiftAmount += 7;
                consumed++;
                if ((b & 0x80) == 0) {
                    break;
                }
                // A value whose fifth byte still sets the continuation bit is rejected.
                if (consumed >= 5) {
                    throw new IOException("Invalid varint in BlockData for " + path);
                }
            }
            result[read++] = value;
        }
        // A shortfall happens only when the byte array ends before count values have been decoded.
        if (read != count) {
            throw new IOException("BlockData entry count mismatch in " + path
                    + " (expected " + count + ", got " + read + ")");
        }
        return result;
    }
}
