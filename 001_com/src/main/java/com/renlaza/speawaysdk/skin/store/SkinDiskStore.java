/*
 * Keeps the skins the platform has found in <data>/cache/skins.txt, one "<uuid> <value> <signature>"
 * line each ("-" for no signature), so a restart does not ask the services again. The file is read
 * once when the store is built; every change schedules one save on the store's writer thread, and
 * shutdown writes what is pending before stopping it. With the disk cache disabled, nothing is read
 * or written and every lookup misses.
 */
package com.renlaza.speawaysdk.skin.store;

import com.renlaza.speawaysdk.skin.SkinTexture;
import com.renlaza.speawaysdk.skin.config.SkinConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public final class SkinDiskStore {

    private static final Logger LOG = Logger.getLogger(SkinDiskStore.class.getName());

    private final boolean enabled;
    private final Path file;
    private final Map<UUID, SkinTexture> entries = new ConcurrentHashMap<>();
    private final AtomicBoolean savePending = new AtomicBoolean();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "RenlazaSDK-skin-store");
        thread.setDaemon(true);
        return thread;
    });

    public SkinDiskStore(Path dataFolder, SkinConfig.DiskCache settings) {
        this.enabled = settings.enabled();
        this.file = dataFolder.resolve("cache").resolve("skins.txt");
        if (enabled) {
            read();
        }
    }

    public Optional<SkinTexture> get(UUID player) {
        return Optional.ofNullable(entries.get(player));
    }

    public void put(UUID player, SkinTexture texture) {
        if (!enabled || texture.equals(entries.put(player, texture))) {
            return;
        }
        // Only the first change of a burst queues a save; the flag is cleared before writing, so a
        // change made during the write queues the next one.
        if (savePending.compareAndSet(false, true)) {
            writer.execute(() -> {
                savePending.set(false);
                save();
            });
        }
    }

    public void shutdown() {
        writer.shutdown();
        try {
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void read() {
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] parts = line.split(" ");
                if (parts.length == 3) {
                    entries.put(UUID.fromString(parts[0]), new SkinTexture(parts[1], parts[2].equals("-") ? null : parts[2]));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            LOG.warning("Could not read the skin cache " + file + ": " + e.getMessage());
        }
    }

    private void save() {
        ArrayList<String> lines = new ArrayList<>(entries.size());
        entries.forEach((player, texture) -> lines.add(player + " " + texture.value() + " "
                + (texture.signature() == null ? "-" : texture.signature())));
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.warning("Could not save the skin cache " + file + ": " + e.getMessage());
        }
    }
}
