// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A world's terrain. The stand-in generates nothing itself: a world with a generator is empty (air)
 * unless the generator asks for the vanilla steps, which the stand-in stands for with flat ground.
 */
public abstract class ChunkGenerator {
    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }

    /** A fixed spawn, or null to use the world's default. */
    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }
}
