/*
 * The generator of island worlds without one of their own: it generates nothing, so every chunk
 * is empty and islands float in the void.
 */
package com.renlaza.speawaysdk.island.internal.world;

import org.bukkit.generator.ChunkGenerator;

public final class VoidChunkGenerator extends ChunkGenerator {
}
