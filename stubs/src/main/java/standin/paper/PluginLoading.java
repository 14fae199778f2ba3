// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** How JavaPlugin gets its fields, resources and providing plug-in from the stand-in server. */
public final class PluginLoading {
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    private PluginLoading() {
    }

    /** What the server hands a plug-in main class while constructing it. */
    public record Pending(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
    }

    static JavaPlugin construct(Class<? extends JavaPlugin> main, Pending pending) throws ReflectiveOperationException {
        PENDING.set(pending);
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Called by JavaPlugin's constructor. */
    public static Pending take(Class<?> pluginClass) {
        Pending pending = PENDING.get();
        if (pending == null) {
            throw new IllegalStateException("JavaPlugin " + pluginClass.getName()
                    + " can only be constructed by the stand-in server while it loads the plug-in");
        }
        PENDING.remove();
        return pending;
    }

    /** The plug-in's logger: named after the plug-in, its records go through the server's handlers. */
    public static Logger logger(String pluginName) {
        Logger logger = Logger.getLogger(pluginName);
        return logger;
    }

    public static InputStream openResource(JavaPlugin plugin, String name) {
        PaperServer server = PaperServer.current();
        if (server == null) {
            return null;
        }
        PaperPluginManager.Loaded loaded = server.getPluginManager().loaded(plugin);
        if (loaded == null) {
            return null;
        }
        try {
            return loaded.openResource(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static JavaPlugin pluginOfMainClass(Class<?> main) {
        PaperServer server = PaperServer.current();
        return server == null ? null : server.getPluginManager().ofMainClass(main);
    }

    public static JavaPlugin providingPlugin(Class<?> type) {
        PaperServer server = PaperServer.current();
        return server == null ? null : server.getPluginManager().providing(type);
    }
}
