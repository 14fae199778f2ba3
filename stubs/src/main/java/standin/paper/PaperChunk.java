// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.Map;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A chunk of a stand-in world; its snapshot copies the blocks at the time it is taken. */
final class PaperChunk implements Chunk {
    private final PaperWorld world;
    private final int x;
    private final int z;

    PaperChunk(PaperWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Block getBlock(int bx, int by, int bz) { return world.getBlockAt((x << 4) | (bx & 15), by, (z << 4) | (bz & 15)); }
    /**
     * Every chunk counts as loaded, unlike Paper, where a chunk that is not loaded gives false.
     */
    @Override public boolean isLoaded() { return true; }
    @Override public ChunkSnapshot getChunkSnapshot() { return getChunkSnapshot(true, false, false); }

    @Override
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        Map<Integer, PaperBlockData> copy = world.changedIn(x, z);
        return new ChunkSnapshot() {
            @Override public int getX() { return x; }
            @Override public int getZ() { return z; }
            @Override public String getWorldName() { return world.getName(); }

            @Override
            public BlockData getBlockData(int bx, int by, int bz) {
                if (bx < 0 || bx > 15 || bz < 0 || bz > 15) throw new IllegalArgumentException("x and z must be 0..15");
                PaperBlockData d = copy.get(((bx & 15) << 4 | (bz & 15)) << 16 | (by & 0xFFFF));
                return d != null ? d : world.groundAt(by);
            }

            @Override public Material getBlockType(int bx, int by, int bz) { return getBlockData(bx, by, bz).getMaterial(); }

            @Override
            public boolean isSectionEmpty(int sy) {
                int base = world.getMinHeight() + sy * 16;
                for (int by = base; by < base + 16; by++) {
                    if (!world.groundAt(by).getMaterial().isAir()) return false;
                }
                for (Map.Entry<Integer, PaperBlockData> e : copy.entrySet()) {
                    int by = (short) (e.getKey() & 0xFFFF);
                    if (by >= base && by < base + 16 && !e.getValue().getMaterial().isAir()) return false;
                }
                return true;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaperChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(world.getName(), x, z);
    }
}
