/*
 * Collects resource pack entries in memory as pairs of path and bytes, then writes them out as one
 * zip archive. Entries come in one at a time through addFile, or by walking a namespace folder in
 * addNamespace. Both routes go through addFileBytes, so the last write for a path wins. build
 * writes the entries in insertion order with fixed timestamps and keeps the SHA-1 of exactly the
 * bytes written; getPackHash returns null until a build succeeds. entry, getEntryBytes and
 * entryPaths let callers inspect what was collected.
 */
package com.renlaza.speawaysdk.resourcepack.impl;

import com.renlaza.speawaysdk.resourcepack.ResourcePackBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A {@link ResourcePackBuilder} that collects pack entries in memory and writes them as a zip.
 * <p>
 * Keys use forward slashes and start at pack root (for example, {@code pack.mcmeta},
 * {@code assets/mcs/models/...}). The output is written to the given {@code outputDir}
 * with the given {@code archiveFileName}, and the SHA-1 of the written archive is kept
 * as the pack hash.
 */
public class DefaultResourcePackBuilder implements ResourcePackBuilder {

    private static final Logger LOGGER = Logger.getLogger(DefaultResourcePackBuilder.class.getName());

    /** Fixed ZIP entry time (1980-01-01 UTC) for deterministic archives. */
    private static final long FIXED_ENTRY_TIME = 315_532_800_000L;

    /**
     * A LinkedHashMap keeps insertion order, and that is the order entries appear in the zip.
     * Overwriting a path keeps the path in its original position.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    private String packHash;

    /**
     * Registers a namespace by pre-indexing all files under the given assets path.
     * <p>Traverses the directory and adds each file as {@code assets/{namespace}/{path/to/file}}.</p>
     *
     * @param namespace  your namespace (e.g. {@code mcs})
     * @param assetsPath root assets path for the namespace (e.g. {@code .../assets/mcs})
     * @return the builder
     */
    @Override
    public ResourcePackBuilder addNamespace(String namespace, Path assetsPath) {
        // A missing path or a plain file is only logged. The entries stay unchanged and the
        // builder chain keeps going.
        if (!Files.isDirectory(assetsPath)) {
            LOGGER.warning("Assets path does not exist or is not a directory: " + assetsPath);
            return this;
        }
        try {
            final String basePath = "assets/" + namespace + "/";
            Files.walkFileTree(assetsPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Backslashes are swapped so that Windows separators still give pack paths.
                    // For example, namespace mcs with assetsPath .../assets/mcs and file
                    // .../assets/mcs/models/block/x.json gives assets/mcs/models/block/x.json.
                    String relative = assetsPath.relativize(file).toString().replace('\\', '/');
                    String packPath = basePath + relative;
                    addFileBytes(packPath, Files.readAllBytes(file));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Files read before the failure stay in the builder, because the walk is not rolled
            // back.
            LOGGER.warning("Failed to walk assets directory: " + assetsPath + " - " + e.getMessage());
        }
        return this;
    }

    /**
     * Adds a single file entry into the pack at the given pack-relative path.
     * <p>Path must use forward slashes and start at pack root (e.g. {@code assets/{namespace}/...},
     * {@code pack.mcmeta}). If the path already exists, the entry is overwritten.</p>
     *
     * @param packPath  target path inside the pack (e.g. {@code assets/mcs/models/block/x.json})
     * @param fileBytes file bytes to store at that path
     * @return the builder
     */
    @Override
    public ResourcePackBuilder addFile(String packPath, byte[] fileBytes) {
        addFileBytes(packPath, fileBytes);
        return this;
    }

    private void addFileBytes(String pathInPack, byte[] fileBytes) {
        if (entries.containsKey(pathInPack)) {
            LOGGER.fine("Conflict: duplicate pack path '" + pathInPack + "'. Overwriting with latest.");
        }
        // The array is stored as given, so any change the caller makes to it later shows up in the
        // archive.
        entries.put(pathInPack, fileBytes);
    }

    @Override
    public Path build(Path outputDir, String archiveFileName) throws IOException {
        Objects.requireNonNull(archiveFileName, "archiveFileName");
        // This check runs before any directory is created, so a bad name leaves the file system
        // untouched. It is case-sensitive, so pack.ZIP is rejected.
        if (!archiveFileName.endsWith(".zip")) {
            throw new IllegalArgumentException("archiveFileName must end with .zip: " + archiveFileName);
        }
        Files.createDirectories(outputDir);
        Path outputFile = outputDir.resolve(archiveFileName);

        // The whole archive is built in memory first, so the hash covers exactly the bytes that
        // are written to disk.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(e.getKey());
                // With a fixed time, two builds of the same entries in the same order give
                // identical bytes and therefore the same hash.
                zipEntry.setTime(FIXED_ENTRY_TIME);
                zos.putNextEntry(zipEntry);
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        byte[] archiveBytes = baos.toByteArray();
        // Files.write creates or truncates the target, so an earlier archive with the same name is
        // replaced.
        Files.write(outputFile, archiveBytes);

        String newHash = sha1(archiveBytes);
        this.packHash = newHash;
        LOGGER.fine("Resource pack built: " + outputFile + " (SHA-1: " + newHash + ", entries: " + entries.size() + ")");
        return outputFile;
    }

    @Override
    public String getPackHash() {
        return packHash;
    }

    /**
     * Returns the bytes of the entry at the given path (pack-root relative).
     *
     * @param packPath exact path in forward slashes (e.g. "pack.mcmeta")
     * @return bytes of that entry, or null if not found
     */
    public byte[] entry(String packPath) {
        return entries.get(packPath);
    }

    /** Read-only view of the current entry paths (for diagnostics). */
    public Set<String> entryPaths() {
        // This is a live view: later additions appear in it, but callers cannot remove paths
        // through it.
        return Collections.unmodifiableSet(entries.keySet());
    }

    /**
     * Returns the stored bytes of the given entry path, or {@code null} if not present.
     */
    public byte[] getEntryBytes(String packPath) {
        // Like entry, this returns the stored array itself, so writing into the result changes the
        // entry.
        return entries.get(packPath);
    }

    private static String sha1(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(data);
            // SHA-1 produces 20 bytes, so the result is always 40 lowercase hex characters.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Formatter prints a negative byte as unsigned, so -1 comes out as ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 not available", e);
        }
    }
}
