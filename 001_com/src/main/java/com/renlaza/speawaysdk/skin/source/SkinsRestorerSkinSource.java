/*
 * Asks the SkinsRestorer plugin, when it is installed, which skin it gives a player. SkinsRestorer is
 * an optional plugin, so it is reached by reflection through its own class loader and nothing here
 * compiles against it. probe decides whether it can be asked: the skins-restorer setting is on, a
 * plugin named SkinsRestorer is enabled, and its API class loads. A failed call gives nothing.
 */
package com.renlaza.speawaysdk.skin.source;

import com.renlaza.speawaysdk.skin.SkinTexture;
import com.renlaza.speawaysdk.skin.config.SkinConfig;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

public final class SkinsRestorerSkinSource {

    public static final String PLUGIN_NAME = "SkinsRestorer";
    private static final String PROVIDER = "net.skinsrestorer.api.SkinsRestorerProvider";

    private final Plugin plugin;
    private final SkinConfig.SkinsRestorer settings;
    /**
     * The provider's get, the API's getPlayerStorage and the storage's getSkinForPlayer, taken from
     * the declared types so that calls work on non-public implementations; null while unavailable.
     */
    private volatile Method[] api;

    public SkinsRestorerSkinSource(Plugin plugin, SkinConfig.SkinsRestorer settings) {
        this.plugin = plugin;
        this.settings = settings;
        probe(plugin.getServer().getPluginManager().isPluginEnabled(PLUGIN_NAME));
    }

    public boolean isAvailable() {
        return api != null;
    }

    /**
     * Called at start and whenever SkinsRestorer is enabled (true) or disabled (false).
     */
    public void probe(boolean pluginEnabled) {
        Plugin skinsRestorer = plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME);
        if (!settings.enabled() || !pluginEnabled || skinsRestorer == null) {
            api = null;
            return;
        }
        try {
            Class<?> provider = Class.forName(PROVIDER, true, skinsRestorer.getClass().getClassLoader());
            Method get = provider.getMethod("get");
            Method storage = get.getReturnType().getMethod("getPlayerStorage");
            Method skin = storage.getReturnType().getMethod("getSkinForPlayer", UUID.class, String.class);
            api = new Method[] {get, storage, skin};
        } catch (ReflectiveOperationException | LinkageError e) {
            api = null;
        }
    }

    public Optional<SkinTexture> lookup(UUID player, String name) {
        Method[] calls = api;
        if (calls == null) {
            return Optional.empty();
        }
        try {
            Object storage = calls[1].invoke(calls[0].invoke(null));
            Optional<?> property = (Optional<?>) calls[2].invoke(storage, player, name);
            if (property.isEmpty()) {
                return Optional.empty();
            }
            Object skin = property.get();
            String value = (String) skin.getClass().getMethod("getValue").invoke(skin);
            String signature = (String) skin.getClass().getMethod("getSignature").invoke(skin);
            return Optional.of(new SkinTexture(value, signature));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
