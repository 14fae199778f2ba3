// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** The settings of a world to create. */
public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private boolean generateStructures = true;
    /**
     * The seed stays 0 unless set in this stub, whereas Bukkit's constructor starts every creator
     * with a random seed.
     */
    private long seed;

    public WorldCreator(String name) {
        if (name == null) {
            throw new IllegalArgumentException("World name cannot be null");
        }
        this.name = name;
    }

    public static WorldCreator name(String name) {
        return new WorldCreator(name);
    }

    public String name() { return name; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public World.Environment environment() { return environment; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generateStructures(boolean generate) { this.generateStructures = generate; return this; }
    public boolean generateStructures() { return generateStructures; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public long seed() { return seed; }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
