// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

/**
 * A world in memory. Ground: without a generator (or with one that asks for vanilla noise) a flat
 * world of bedrock, stone, dirt and grass up to y 63; with any other generator, air. Blocks set by
 * plug-ins are kept per chunk; a chunk counts as generated once any of its blocks is read or written.
 */
public final class PaperWorld implements World {
    private final PaperServer server;
    private final String name;
    /**
     * The UID is a fresh random value each time the world is constructed, whereas Paper reads a
     * world's UID back from its saved world folder, so the same world gets a new UID on every run
     * here.
     */
    private final UUID uid = UUID.randomUUID();
    private final Environment environment;
    private final ChunkGenerator generator;
    private final boolean flat;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Long, Map<Integer, PaperBlockData>> changed = new ConcurrentHashMap<>();
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final Map<Long, PaperInventory> containers = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();
    private volatile Location spawn;
    private volatile boolean autoSave = true;

    PaperWorld(PaperServer server, WorldCreator creator) {
        this.server = server;
        this.name = creator.name();
        this.environment = creator.environment();
        this.generator = creator.generator();
        this.flat = generator == null || generator.shouldGenerateNoise();
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
        Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(creator.seed()));
        this.spawn = fixed != null ? fixed : new Location(this, 0.5, flat ? 64 : 64, 0.5);
    }

    static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    private static long posKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static int localKey(int x, int y, int z) {
        return ((x & 15) << 4 | (z & 15)) << 16 | (y & 0xFFFF);
    }

    PaperBlockData groundAt(int y) {
        if (!flat || y < minHeight || y >= maxHeight) return PaperBlockData.of(Material.AIR);
        if (y == minHeight) return PaperBlockData.of(Material.BEDROCK);
        if (y < 61) return PaperBlockData.of(Material.STONE);
        if (y < 63) return PaperBlockData.of(Material.DIRT);
        if (y == 63) return PaperBlockData.of(Material.GRASS_BLOCK);
        return PaperBlockData.of(Material.AIR);
    }

    /** The block data at a position (generating the chunk). */
    public PaperBlockData dataAt(int x, int y, int z) {
        long ck = chunkKey(x >> 4, z >> 4);
        generated.add(ck);
        Map<Integer, PaperBlockData> chunk = changed.get(ck);
        PaperBlockData data = chunk == null ? null : chunk.get(localKey(x, y, z));
        return data != null ? data : groundAt(y);
    }

    /** Sets a block (no physics in the stand-in); a container block gets an empty inventory. */
    public void setData(int x, int y, int z, BlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        PaperBlockData d = (PaperBlockData) data;
        long ck = chunkKey(x >> 4, z >> 4);
        generated.add(ck);
        Map<Integer, PaperBlockData> chunk = changed.computeIfAbsent(ck, k -> new ConcurrentHashMap<>());
        PaperBlockData old = dataAt(x, y, z);
        if (d.equals(groundAt(y))) chunk.remove(localKey(x, y, z));
        else chunk.put(localKey(x, y, z), d);
        if (old.getMaterial() != d.getMaterial()) containers.remove(posKey(x, y, z));
    }

    PaperInventory containerAt(PaperBlock block) {
        InventoryType type = containerType(block.getType());
        if (type == null) return null;
        return containers.computeIfAbsent(posKey(block.getX(), block.getY(), block.getZ()),
                k -> new PaperInventory(server, type, type.getDefaultSize(), net.kyori.adventure.text.Component.text(type.getDefaultTitle()), null, block.getLocation()));
    }

    static InventoryType containerType(Material m) {
        return switch (m) {
            case CHEST, TRAPPED_CHEST -> InventoryType.CHEST;
            case BARREL -> InventoryType.BARREL;
            case SHULKER_BOX -> InventoryType.SHULKER_BOX;
            case HOPPER -> InventoryType.HOPPER;
            case DROPPER -> InventoryType.DROPPER;
            case DISPENSER -> InventoryType.DISPENSER;
            case FURNACE, BLAST_FURNACE, SMOKER -> InventoryType.FURNACE;
            case BREWING_STAND -> InventoryType.BREWING;
            default -> null;
        };
    }

    Map<Integer, PaperBlockData> changedIn(int cx, int cz) {
        Map<Integer, PaperBlockData> chunk = changed.get(chunkKey(cx, cz));
        return chunk == null ? Map.of() : new HashMap<>(chunk);
    }

    void addEntity(Entity entity) {
        entities.add(entity);
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public ChunkGenerator getGenerator() { return generator; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }
    @Override public Block getBlockAt(int x, int y, int z) { return new PaperBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override
    public Chunk getChunkAt(int x, int z) {
        generated.add(chunkKey(x, z));
        return new PaperChunk(this, x, z);
    }

    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    @Override public boolean isChunkGenerated(int x, int z) { return generated.contains(chunkKey(x, z)); }
    /**
     * Loaded is the same as generated here: a chunk counts as loaded once it has been touched and
     * never unloads, whereas on Paper a generated chunk can be unloaded and then reports false.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return generated.contains(chunkKey(x, z)); }
    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return getChunkAtAsync(x, z, true); }

    /** Completes on the main thread (at once when called there): the chunk, or null when not generated and gen is false. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(gen || isChunkGenerated(x, z) ? getChunkAt(x, z) : null);
        }
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.post(() -> future.complete(gen || isChunkGenerated(x, z) ? getChunkAt(x, z) : null));
        return future;
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location el = e.getLocation();
            if (Math.abs(el.getX() - l.getX()) <= x && Math.abs(el.getY() - l.getY()) <= y && Math.abs(el.getZ() - l.getZ()) <= z) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    /** Makes the entity, lets the function set it up, then adds it to the world. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Location at = location.clone();
        at.setWorld(this);
        T entity = type.cast(PaperEntity.create(server, at, type));
        if (function != null) function.accept(entity);
        addEntity(entity);
        return entity;
    }

    /** Drops an item entity. */
    public Item dropItem(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        PaperEntity.PaperItem drop = new PaperEntity.PaperItem(server, at, item);
        addEntity(drop);
        return drop;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override
    public boolean setSpawnLocation(Location location) {
        Location l = location.clone();
        l.setWorld(this);
        spawn = l;
        return true;
    }

    @Override public boolean setSpawnLocation(int x, int y, int z) { return setSpawnLocation(new Location(this, x, y, z)); }
    @Override public boolean isAutoSave() { return autoSave; }
    /**
     * The flag is only stored and returned; nothing in this stub ever saves the world, whereas on
     * Paper it controls whether the server saves the world periodically.
     */
    @Override public void setAutoSave(boolean value) { autoSave = value; }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (rule == null || newValue == null) return false;
        gameRules.put(rule, newValue);
        return true;
    }

    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object v = gameRules.get(rule);
        return v == null ? rule.defaultValue() : rule.getType().cast(v);
    }

    Set<Long> generatedChunks() {
        return new HashSet<>(generated);
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}
