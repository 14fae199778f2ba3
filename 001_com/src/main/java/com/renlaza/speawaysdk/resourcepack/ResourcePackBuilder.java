/*
 * The builder a resource pack is assembled with: files come in one at a time or as a whole
 * namespace folder, and build writes them as one zip archive whose hash is then available.
 */
package com.renlaza.speawaysdk.resourcepack;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Collects resource pack files and writes them as a zip archive.
 */
public interface ResourcePackBuilder {

    /**
     * Adds every file under {@code assetsPath} as {@code assets/<namespace>/<relative path>}.
     */
    ResourcePackBuilder addNamespace(String namespace, Path assetsPath);

    /**
     * Adds one file at the given pack-root path (forward slashes); a later write to the same path wins.
     */
    ResourcePackBuilder addFile(String packPath, byte[] fileBytes);

    /**
     * Writes the archive {@code dir/zipName} and returns its path.
     */
    Path build(Path dir, String zipName) throws IOException;

    /**
     * SHA-1 of the last archive written, in lower-case hex; null before {@link #build}.
     */
    String getPackHash();
}
