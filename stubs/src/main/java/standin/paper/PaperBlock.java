// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.Objects;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/** A live block position. */
public final class PaperBlock implements Block {
    private final PaperWorld world;
    private final int x;
    private final int y;
    private final int z;

    PaperBlock(PaperWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Material getType() { return world.dataAt(x, y, z).getMaterial(); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z); }
    @Override public void setType(Material type) { setType(type, true); }
    /**
     * The applyPhysics flag is ignored, so neighbouring blocks never update, unlike Paper, where
     * true runs block physics after the change.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, PaperBlockData.of(type)); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    @Override public Block getRelative(int dx, int dy, int dz) { return new PaperBlock(world, x + dx, y + dy, z + dz); }
    @Override public BlockState getState() { return getState(true); }
    @Override public boolean isEmpty() { return getType().isAir(); }

    /** A container block gives a Container whose inventory is the block's live inventory. */
    @Override
    public BlockState getState(boolean useSnapshot) {
        PaperBlockData data = world.dataAt(x, y, z);
        PaperInventory inventory = world.containerAt(this);
        return inventory != null ? new ContainerState(data, inventory) : new State(data);
    }

    private class State implements BlockState {
        final PaperBlockData data;

        State(PaperBlockData data) {
            this.data = data;
        }

        @Override public Block getBlock() { return PaperBlock.this; }
        @Override public World getWorld() { return world; }
        @Override public Location getLocation() { return PaperBlock.this.getLocation(); }
        @Override public Material getType() { return data.getMaterial(); }
        @Override public BlockData getBlockData() { return data; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public boolean update() { return update(false); }

        @Override
        public boolean update(boolean force) {
            if (!force && world.dataAt(x, y, z).getMaterial() != data.getMaterial()) return false;
            world.setData(x, y, z, data);
            return true;
        }
    }

    private final class ContainerState extends State implements Container {
        private final PaperInventory inventory;

        ContainerState(PaperBlockData data, PaperInventory inventory) {
            super(data);
            this.inventory = inventory;
            inventory.holder = this;
        }

        @Override public Inventory getInventory() { return inventory; }
        /**
         * Gives the live inventory, so edits reach the block at once, unlike Paper, whose snapshot
         * inventory is a copy that only reaches the block on update.
         */
        @Override public Inventory getSnapshotInventory() { return inventory; }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaperBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType() + ",world=" + world.getName() + "}";
    }
}
