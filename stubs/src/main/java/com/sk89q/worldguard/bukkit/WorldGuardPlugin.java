// WorldGuard stand-in (not the real plug-in): the main class of a plug-in named WorldGuard; its regions are read
// from regions.yml in its data folder on enable: <id>: {world: <name>, from: [x, y, z], to: [x, y, z]}.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class WorldGuardPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        List<ProtectedRegion> regions = new ArrayList<>();
        Path file = getDataFolder().toPath().resolve("regions.yml");
        try {
            if (Files.isRegularFile(file) && new Yaml().load(Files.readString(file, StandardCharsets.UTF_8)) instanceof Map<?, ?> map) {
                map.forEach((id, value) -> {
                    Map<?, ?> region = (Map<?, ?>) value;
                    regions.add(new ProtectedRegion(String.valueOf(id), String.valueOf(region.get("world")),
                            corner(region.get("from")), corner(region.get("to"))));
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        WorldGuard.getInstance().getPlatform().getRegionContainer().set(regions);
        getLogger().info("Loaded " + regions.size() + " region(s)");
    }

    @Override
    public void onDisable() {
        WorldGuard.getInstance().getPlatform().getRegionContainer().set(List.of());
    }

    private static BlockVector3 corner(Object xyz) {
        List<?> v = (List<?>) xyz;
        return BlockVector3.at(((Number) v.get(0)).intValue(), ((Number) v.get(1)).intValue(), ((Number) v.get(2)).intValue());
    }
}
