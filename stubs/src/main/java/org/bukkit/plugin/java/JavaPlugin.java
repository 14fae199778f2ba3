// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.paper.PluginLoading;

/**
 * A plug-in main class. Only the stand-in server constructs one: the constructor takes the plug-in's
 * server, description, data folder, file and class loader from the load in progress.
 */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final ClassLoader classLoader;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        PluginLoading.Pending pending = PluginLoading.take(getClass());
        this.server = pending.server();
        this.description = pending.description();
        this.dataFolder = pending.dataFolder();
        this.file = pending.file();
        this.classLoader = pending.classLoader();
        this.logger = PluginLoading.logger(description.getName());
    }

    @Override public final Server getServer() { return server; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final PluginMeta getPluginMeta() { return description; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public Logger getLogger() { return logger; }

    /** The plug-in's jar (or class folder, for a plug-in loaded from the class path). */
    protected File getFile() { return file; }

    protected final ClassLoader getClassLoader() { return classLoader; }

    /** Set by the server when it enables or disables the plug-in; runs onEnable / onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        if (enabled) {
            this.enabled = true;
            onEnable();
        } else {
            this.enabled = false;
            onDisable();
        }
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        return PluginLoading.openResource(this, filename);
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            YamlConfiguration defs = YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8));
            for (String key : defs.getKeys(true)) {
                // Missing leaf values from the jar's config.yml are copied into the loaded config
                // itself, so saveConfig writes them out; Bukkit instead attaches that file as the
                // config's defaults, which are read through but not saved unless copyDefaults is
                // on.
                if (!defs.isConfigurationSection(key) && loaded.get(key) == null) {
                    loaded.set(key, defs.get(key));
                }
            }
        }
        config = loaded;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File out = new File(dataFolder, resourcePath);
        try (in) {
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            if (!out.exists() || replace) {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** The loaded plug-in of that main class. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin plugin = PluginLoading.pluginOfMainClass(clazz);
        // Any class that is not a loaded plug-in's main class gives IllegalArgumentException here;
        // Bukkit throws IllegalStateException when the plug-in's own loader has no plug-in yet, as
        // from a static initializer.
        if (plugin == null) {
            throw new IllegalArgumentException(clazz + " is not the main class of a loaded plugin");
        }
        return clazz.cast(plugin);
    }

    /** The plug-in whose class loader (or, on the shared class path, whose code source) provides the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        JavaPlugin plugin = PluginLoading.providingPlugin(clazz);
        if (plugin == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plugin");
        }
        return plugin;
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
