// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;

/** A world of blocks, chunks and entities. */
public interface World extends net.kyori.adventure.audience.ForwardingAudience {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    ChunkGenerator getGenerator();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    boolean isChunkGenerated(int x, int z);
    boolean isChunkLoaded(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);
    List<Entity> getEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    <T extends Entity> T spawn(Location location, Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    boolean setSpawnLocation(int x, int y, int z);
    boolean isAutoSave();
    void setAutoSave(boolean value);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
    <T> T getGameRuleValue(GameRule<T> rule);

    @Override
    default Iterable<? extends net.kyori.adventure.audience.Audience> audiences() {
        return getPlayers();
    }

    /** The dimension kind. */
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
