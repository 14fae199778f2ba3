/*
 * Persists each admin's arena setup snapshot as its own YAML file named after the admin UUID, and
 * reads it back. Each operation runs off the calling thread through CompletableFuture. An I/O
 * failure completes the returned future exceptionally rather than throwing to the caller. save and
 * load share the key layout: scalar keys, an optional staging-bounds section, and spawn points
 * stored under numeric index keys.
 */
package com.renlaza.speawaysdk.arena.session.impl;

import com.renlaza.speawaysdk.arena.model.BoundingVolume;
import com.renlaza.speawaysdk.arena.model.SpawnPoint;
import com.renlaza.speawaysdk.arena.session.ArenaSetupSnapshot;
import com.renlaza.speawaysdk.arena.session.ArenaSetupState;
import com.renlaza.speawaysdk.arena.session.SetupSessionStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * YAML file-backed implementation of {@link SetupSessionStore}.
 *
 * <p>Persists one ArenaSetupSnapshot as a YAML file per admin UUID.
 */
public final class YamlSetupSessionStore implements SetupSessionStore {

    /**
     * Holds one file per admin; the directory is only created when the first save runs.
     */
    private final Path sessionDirectory;

    public YamlSetupSessionStore(@NotNull Path sessionDirectory) {
        this.sessionDirectory = sessionDirectory;
    }

    @Override
    @NotNull
    public CompletableFuture<Void> save(@NotNull ArenaSetupSnapshot snapshot) {
        // With no executor given, runAsync uses the common ForkJoinPool, so the YAML writing never
        // blocks the caller.
        return CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(sessionDirectory);
                // The file name is the UUID's string form plus ".yml", matching what load and
                // delete resolve.
                Path file = sessionDirectory.resolve(snapshot.adminUuid() + ".yml");

                YamlConfiguration yaml = new YamlConfiguration();
                // load takes the UUID from its argument and never reads this key back.
                yaml.set("admin-uuid", snapshot.adminUuid().toString());
                yaml.set("staging-slot", snapshot.stagingSlot());
                yaml.set("state", snapshot.state().name());
                // A null schematic or template name leaves the key unset, so load's getString
                // returns null again.
                yaml.set("selected-schematic", snapshot.selectedSchematic());
                yaml.set("template-name", snapshot.templateName());
                yaml.set("last-updated-at", snapshot.lastUpdatedAt().toString());

                BoundingVolume sb = snapshot.stagingBounds();
                // Bounds are written only when present; when the section is missing, load restores
                // null.
                if (sb != null) {
                    yaml.set("staging-bounds.min-x", sb.minX());
                    yaml.set("staging-bounds.min-y", sb.minY());
                    yaml.set("staging-bounds.min-z", sb.minZ());
                    yaml.set("staging-bounds.max-x", sb.maxX());
                    yaml.set("staging-bounds.max-y", sb.maxY());
                    yaml.set("staging-bounds.max-z", sb.maxZ());
                }

                // Indices run 0, 1, 2…, so three spawn points become spawn-points.0 through
                // spawn-points.2.
                int i = 0;
                for (SpawnPoint sp : snapshot.spawnPoints()) {
                    String prefix = "spawn-points." + i;
                    yaml.set(prefix + ".x", sp.relX());
                    yaml.set(prefix + ".y", sp.relY());
                    yaml.set(prefix + ".z", sp.relZ());
                    yaml.set(prefix + ".yaw", sp.yaw());
                    yaml.set(prefix + ".pitch", sp.pitch());
                    i++;
                }

                // The whole file is rewritten, replacing any earlier snapshot for this admin.
                yaml.save(file.toFile());
            } catch (IOException e) {
                // The unchecked wrapper lets the failure escape the Runnable and complete the
                // future exceptionally.
                throw new RuntimeException("Failed to save setup snapshot for " + snapshot.adminUuid(), e);
            }
        });
    }

    @Override
    @NotNull
    public CompletableFuture<Optional<ArenaSetupSnapshot>> load(@NotNull UUID adminUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Path file = sessionDirectory.resolve(adminUuid + ".yml");
            // No file means no saved session, so the result is empty and not an error.
            if (!Files.exists(file)) return Optional.empty();

            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());

            // A missing slot loads as -1.
            int stagingSlot = yaml.getInt("staging-slot", -1);
            // A missing state loads as IDLE, but an unknown state name makes valueOf throw and
            // fails the future.
            ArenaSetupState state = ArenaSetupState.valueOf(yaml.getString("state", ArenaSetupState.IDLE.name()));
            String selectedSchematic = yaml.getString("selected-schematic");
            String templateName = yaml.getString("template-name");
            // A missing timestamp is replaced by the current time; a malformed one makes parse
            // throw.
            Instant lastUpdatedAt = Instant.parse(yaml.getString("last-updated-at", Instant.now().toString()));

            BoundingVolume stagingBounds = null;
            ConfigurationSection sb = yaml.getConfigurationSection("staging-bounds");
            if (sb != null) {
                stagingBounds = new BoundingVolume(
                        sb.getInt("min-x"), sb.getInt("min-y"), sb.getInt("min-z"),
                        sb.getInt("max-x"), sb.getInt("max-y"), sb.getInt("max-z")
                );
            }

            List<SpawnPoint> spawnPoints = new ArrayList<>();
            ConfigurationSection spSection = yaml.getConfigurationSection("spawn-points");
            if (spSection != null) {
                // Keys come back in the order they were saved, so spawn points keep the order of
                // the saved list.
                for (String key : spSection.getKeys(false)) {
                    ConfigurationSection s = spSection.getConfigurationSection(key);
                    // A key that holds a plain value instead of a section is skipped.
                    if (s == null) continue;
                    spawnPoints.add(new SpawnPoint(
                            s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                            (float) s.getDouble("yaw"), (float) s.getDouble("pitch")
                    ));
                }
            }

            // List.copyOf gives the snapshot an unmodifiable spawn-point list.
            var snapshot = new ArenaSetupSnapshot(
                    adminUuid, stagingSlot, state, selectedSchematic, templateName,
                    stagingBounds, List.copyOf(spawnPoints), lastUpdatedAt
            );
            return Optional.of(snapshot);
        });
    }

    @Override
    @NotNull
    public CompletableFuture<Void> delete(@NotNull UUID adminUuid) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Deleting a session that was never saved does nothing and completes normally.
                Files.deleteIfExists(sessionDirectory.resolve(adminUuid + ".yml"));
            } catch (IOException e) {
                throw new RuntimeException("Failed to delete setup snapshot for " + adminUuid, e);
            }
        });
    }
}
