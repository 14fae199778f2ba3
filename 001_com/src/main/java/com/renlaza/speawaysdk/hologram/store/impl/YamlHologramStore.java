/*
 * Keeps one YAML file per hologram in the holograms folder of the data root; the file name without
 * .yml is the hologram's id. A file holds world, x, y, z, a list of lines and an optional server.
 * A missing folder means no holograms; records come back in file-name order.
 */
package com.renlaza.speawaysdk.hologram.store.impl;

import com.renlaza.speawaysdk.hologram.store.HologramRecord;
import com.renlaza.speawaysdk.hologram.store.HologramStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

public final class YamlHologramStore implements HologramStore {

    private final Path dir;

    public YamlHologramStore(@NotNull Path dataRoot) {
        this.dir = dataRoot.resolve("holograms");
    }

    @Override
    public List<HologramRecord> loadAll() throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.getFileName().toString().endsWith(".yml")).sorted().toList();
        }
        List<HologramRecord> records = new ArrayList<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
            records.add(new HologramRecord(
                    name.substring(0, name.length() - ".yml".length()),
                    yaml.getString("world"),
                    yaml.getDouble("x"),
                    yaml.getDouble("y"),
                    yaml.getDouble("z"),
                    yaml.getStringList("lines"),
                    yaml.getString("server")
            ));
        }
        return records;
    }
}
