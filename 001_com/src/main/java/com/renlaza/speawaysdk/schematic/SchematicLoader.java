/*
 * Lists, loads, pastes and clears schematics. Implementations are the native loader, which parses
 * the files itself, and the WorldEdit/FAWE loader, which reads them through WorldEdit when it is
 * present.
 */
package com.renlaza.speawaysdk.schematic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public interface SchematicLoader {

    List<String> listSchematics(Path directory);

    Schematic load(Path file, int key) throws IOException;

    CompletableFuture<Void> paste(Schematic schematic, Location origin, int key);

    CompletableFuture<Void> delete(BoundingBox box, World world);
}
