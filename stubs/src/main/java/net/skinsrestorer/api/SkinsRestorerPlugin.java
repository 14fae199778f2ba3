// SkinsRestorer stand-in (not the real plug-in): the main class of a plug-in named SkinsRestorer; skins set here are what its API gives.
package net.skinsrestorer.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.skinsrestorer.api.property.SkinProperty;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkinsRestorerPlugin extends JavaPlugin {
    private final Map<UUID, SkinProperty> skins = new ConcurrentHashMap<>();

    public void setSkin(UUID player, String value, String signature) {
        skins.put(player, new SkinProperty(value, signature));
    }

    @Override
    public void onEnable() {
        SkinsRestorerProvider.set(() -> (uuid, name) -> Optional.ofNullable(skins.get(uuid)));
    }

    @Override
    public void onDisable() {
        SkinsRestorerProvider.set(null);
    }
}
