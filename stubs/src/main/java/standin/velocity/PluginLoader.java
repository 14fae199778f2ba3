// Stand-in host runtime (not a real API): a Velocity plug-in's class loader; as on Velocity, it also sees the classes of the other loaded plug-ins.
package standin.velocity;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

final class PluginLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final List<PluginLoader> all;

    /** A loader for the jar, added to {@code all}, the loaders of every plug-in jar of the proxy. */
    PluginLoader(URL jar, ClassLoader host, List<PluginLoader> all) {
        super(new URL[] {jar}, host);
        this.all = all;
        all.add(this);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException notHere) {
            for (PluginLoader other : all) {
                Class<?> c = other == this ? null : other.own(name);
                if (c != null) {
                    return c;
                }
            }
            throw notHere;
        }
    }

    /** A class of this plug-in's own jar, or null. */
    private Class<?> own(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                return c;
            }
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
