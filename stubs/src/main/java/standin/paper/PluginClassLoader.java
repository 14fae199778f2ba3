// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.net.URL;
import java.net.URLClassLoader;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in's own class loader. Host classes (the stand-in API, Adventure, the JDK...) come from the
 * server; the plug-in's own classes come first from its jar or folder; other loaded plug-ins' classes
 * are found too, as on Paper.
 */
final class PluginClassLoader extends URLClassLoader {
    private static final String[] HOST = {
        "java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.", "com.destroystokyo.", "standin.",
        "net.kyori.", "com.google.gson.", "com.google.inject.", "com.google.common.", "org.yaml.snakeyaml.",
        "org.joml.", "org.jetbrains.annotations.", "com.velocitypowered.", "jakarta.inject.", "javax.inject."
    };

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final PaperPluginManager manager;
    volatile JavaPlugin plugin;

    PluginClassLoader(URL url, ClassLoader parent, PaperPluginManager manager) {
        super(new URL[] {url}, parent);
        this.manager = manager;
    }

    private static boolean host(String name) {
        for (String prefix : HOST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c;
        if (host(name)) {
            c = getParent().loadClass(name);
        } else {
            c = findLocal(name);
            if (c == null) {
                try {
                    c = getParent().loadClass(name);
                } catch (ClassNotFoundException ignored) {
                    c = manager.findInOtherPlugins(name, this);
                }
            }
        }
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }

    /** Only this plug-in's own classes; null when absent. */
    Class<?> findLocal(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
