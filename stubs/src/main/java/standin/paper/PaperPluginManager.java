// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plug-ins (from a jar or folder with its own class loader, or from the class path), enables
 * and disables them, and calls events to @EventHandler methods by priority.
 */
public final class PaperPluginManager implements PluginManager {
    private final PaperServer server;
    private final List<Loaded> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    PaperPluginManager(PaperServer server) {
        this.server = server;
    }

    /** A loaded plug-in and where it came from. */
    static final class Loaded {
        final JavaPlugin plugin;
        final PluginDescriptionFile description;
        final Path source;
        final ClassLoader loader;

        Loaded(JavaPlugin plugin, PluginDescriptionFile description, Path source, ClassLoader loader) {
            this.plugin = plugin;
            this.description = description;
            this.source = source;
            this.loader = loader;
        }

        InputStream openResource(String name) throws IOException {
            if (loader instanceof PluginClassLoader pcl) {
                URL url = pcl.findResource(name);
                return url == null ? null : url.openStream();
            }
            return PaperPluginManager.openFrom(source, name);
        }
    }

    static InputStream openFrom(Path source, String name) throws IOException {
        if (source == null) return null;
        if (Files.isDirectory(source)) {
            Path file = source.resolve(name);
            return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
        }
        if (Files.isRegularFile(source)) {
            ZipFile zip = new ZipFile(source.toFile());
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                zip.close();
                return null;
            }
            InputStream in = zip.getInputStream(entry);
            return new java.io.FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zip.close();
                }
            };
        }
        return null;
    }

    // ---- loading ----

    /** Reads plugin.yml from a jar or an exploded folder and loads the plug-in with its own class loader (onLoad runs). */
    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        Path source = file.toPath().toAbsolutePath().normalize();
        String yml;
        try (InputStream in = openFrom(source, "plugin.yml")) {
            if (in == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml: " + file);
            yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new InvalidPluginException("Cannot read " + file, e);
        }
        PluginDescriptionFile description = PluginDescriptionFile.fromYaml(yml);
        checkNew(description);
        PluginClassLoader loader;
        try {
            loader = new PluginClassLoader(source.toUri().toURL(), PaperPluginManager.class.getClassLoader(), this);
        } catch (java.net.MalformedURLException e) {
            throw new InvalidPluginException("Bad path " + file, e);
        }
        Loaded loaded = construct(description, source, loader);
        loader.plugin = loaded.plugin;
        return loaded.plugin;
    }

    /** Loads a plug-in whose main class is on the given (usually the test's) class loader. */
    public JavaPlugin loadClasspathPlugin(PluginDescriptionFile description, ClassLoader classLoader) throws InvalidPluginException {
        checkNew(description);
        Class<?> main;
        try {
            main = Class.forName(description.getMain(), true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new InvalidPluginException("Cannot find main class '" + description.getMain() + "'", e);
        }
        return construct(description, codeSource(main), classLoader).plugin;
    }

    private void checkNew(PluginDescriptionFile description) throws InvalidPluginException {
        if (getPlugin(description.getName()) != null) {
            throw new InvalidPluginException("Ambiguous plugin name '" + description.getName() + "'");
        }
    }

    private Loaded construct(PluginDescriptionFile description, Path source, ClassLoader loader) throws InvalidPluginException {
        for (String dep : description.getDepend()) {
            if (getPlugin(dep) == null) {
                throw new InvalidPluginException("Unknown/missing dependency plugins: [" + dep + "] for " + description.getName());
            }
        }
        Class<? extends JavaPlugin> main;
        try {
            Class<?> raw = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(raw)) {
                throw new InvalidPluginException("main class '" + description.getMain() + "' does not extend JavaPlugin");
            }
            main = raw.asSubclass(JavaPlugin.class);
        } catch (ClassNotFoundException e) {
            throw new InvalidPluginException("Cannot find main class '" + description.getMain() + "'", e);
        }
        File dataFolder = new File(server.getPluginsFolder(), description.getName());
        JavaPlugin plugin;
        try {
            plugin = PluginLoading.construct(main, new PluginLoading.Pending(server, description, dataFolder,
                    source == null ? null : source.toFile(), loader));
        } catch (InvocationTargetException e) {
            throw new InvalidPluginException("Cannot construct " + description.getMain(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new InvalidPluginException("Cannot construct " + description.getMain(), e);
        }
        Loaded loaded = new Loaded(plugin, description, source, loader);
        plugins.add(loaded);
        plugin.getLogger().info("Loading server plugin " + description.getFullName());
        try {
            // onLoad runs here, inside loadPlugin, so every plug-in returned by loadPlugin or
            // loadPlugins has already been through onLoad; in Bukkit, loadPlugin only loads the
            // class, and the server calls onLoad afterwards.
            plugin.onLoad();
        } catch (Throwable t) {
            PaperServer.LOG.log(Level.SEVERE, "Error initializing plugin '" + description.getName() + "' (Is it up to date?)", t);
        }
        return loaded;
    }

    static Path codeSource(Class<?> type) {
        CodeSource cs = type.getProtectionDomain().getCodeSource();
        if (cs == null || cs.getLocation() == null) return null;
        try {
            return Path.of(cs.getLocation().toURI()).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads every jar in the folder, dependencies (depend, softdepend, loadbefore) first. */
    public List<Plugin> loadPlugins(File directory) {
        // Returns a List, where Bukkit's PluginManager.loadPlugins(File) returns a Plugin[], which
        // is why this method carries no @Override.
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        File[] jars = directory.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return List.of();
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try (InputStream in = openFrom(jar.toPath(), "plugin.yml")) {
                if (in == null) {
                    PaperServer.LOG.severe("Could not load '" + jar + "': no plugin.yml");
                    continue;
                }
                PluginDescriptionFile d = PluginDescriptionFile.fromYaml(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                files.put(d.getName(), jar);
                descriptions.put(d.getName(), d);
            } catch (IOException | InvalidDescriptionException e) {
                PaperServer.LOG.log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        Map<String, Set<String>> before = new LinkedHashMap<>();
        for (PluginDescriptionFile d : descriptions.values()) {
            Set<String> deps = before.computeIfAbsent(d.getName(), k -> new LinkedHashSet<>());
            deps.addAll(d.getDepend());
            for (String s : d.getSoftDepend()) if (descriptions.containsKey(s)) deps.add(s);
            for (String lb : d.getLoadBefore()) {
                if (descriptions.containsKey(lb)) before.computeIfAbsent(lb, k -> new LinkedHashSet<>()).add(d.getName());
            }
        }
        List<Plugin> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        boolean progress = true;
        while (progress && done.size() < descriptions.size()) {
            progress = false;
            for (String name : descriptions.keySet()) {
                if (done.contains(name)) continue;
                Set<String> deps = before.getOrDefault(name, Set.of());
                boolean ready = true;
                for (String dep : deps) {
                    if (!done.contains(dep) && descriptions.containsKey(dep)) { ready = false; break; }
                }
                if (!ready) continue;
                done.add(name);
                progress = true;
                try {
                    result.add(loadPlugin(files.get(name)));
                } catch (InvalidPluginException | InvalidDescriptionException e) {
                    PaperServer.LOG.log(Level.SEVERE, "Could not load '" + files.get(name) + "' in folder '" + directory + "'", e);
                }
            }
        }
        for (String name : descriptions.keySet()) {
            if (!done.contains(name)) PaperServer.LOG.severe("Circular dependency: could not load " + name);
        }
        return result;
    }

    Loaded loaded(Plugin plugin) {
        for (Loaded l : plugins) if (l.plugin == plugin) return l;
        return null;
    }

    JavaPlugin ofMainClass(Class<?> main) {
        for (Loaded l : plugins) if (l.plugin.getClass() == main) return l.plugin;
        for (Loaded l : plugins) if (main.isInstance(l.plugin)) return l.plugin;
        return null;
    }

    /** The plug-in whose loader (or code source) has the class; a class on the shared class path that no plug-in's code source holds counts as shaded into the first plug-in loaded. */
    JavaPlugin providing(Class<?> type) {
        if (type.getClassLoader() instanceof PluginClassLoader pcl && pcl.plugin != null) return pcl.plugin;
        Path source = codeSource(type);
        if (source != null) {
            for (Loaded l : plugins) if (source.equals(l.source)) return l.plugin;
        }
        return plugins.isEmpty() ? null : plugins.get(0).plugin;
    }

    Class<?> findInOtherPlugins(String name, PluginClassLoader asking) {
        for (Loaded l : plugins) {
            if (l.loader instanceof PluginClassLoader other && other != asking) {
                Class<?> c = other.findLocal(name);
                if (c != null) return c;
            }
        }
        return null;
    }

    List<JavaPlugin> loadOrder() {
        List<JavaPlugin> out = new ArrayList<>();
        for (Loaded l : plugins) out.add(l.plugin);
        return out;
    }

    void forget(Plugin plugin) {
        plugins.removeIf(l -> l.plugin == plugin);
    }

    // ---- lookup ----

    @Override
    public Plugin getPlugin(String name) {
        if (name == null) return null;
        String wanted = name.replace(' ', '_');
        for (Loaded l : plugins) {
            if (l.description.getName().replace(' ', '_').equals(wanted)) return l.plugin;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return loadOrder().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && loaded(plugin) != null && plugin.isEnabled();
    }

    // ---- enable / disable ----

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        // A Plugin that is not a JavaPlugin fails this cast with a ClassCastException, whereas
        // Bukkit passes any Plugin to its own plug-in loader.
        JavaPlugin java = (JavaPlugin) plugin;
        java.getLogger().info("Enabling " + java.getDescription().getFullName());
        try {
            java.setEnabled(true);
        } catch (Throwable t) {
            PaperServer.LOG.log(Level.SEVERE, "Error occurred while enabling " + java.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        JavaPlugin java = (JavaPlugin) plugin;
        java.getLogger().info("Disabling " + java.getDescription().getFullName());
        try {
            callEvent(new PluginDisableEvent(plugin));
        } catch (Throwable t) {
            PaperServer.LOG.log(Level.SEVERE, "Error occurred while disabling " + java.getDescription().getFullName(), t);
        }
        try {
            java.setEnabled(false);
        } catch (Throwable t) {
            PaperServer.LOG.log(Level.SEVERE, "Error occurred while disabling " + java.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        // Services the plug-in registered are left in place; Bukkit's disablePlugin also
        // unregisters them from the services manager.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    @Override
    public void disablePlugins() {
        List<JavaPlugin> order = loadOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            disablePlugin(order.get(i));
        }
    }

    // ---- events ----

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread() && !server.isStopping()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (EventException ex) {
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                PaperServer.LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getPluginMeta().getDisplayName(), cause);
            } catch (Throwable t) {
                PaperServer.LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getPluginMeta().getDisplayName(), t);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?> param;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(param = method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getPluginMeta().getDisplayName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = param.asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (listener == null || priority == null || executor == null || plugin == null) {
            throw new IllegalArgumentException("Listener, priority, executor and plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        EventExecutor filtered = (l, e) -> {
            if (event.isAssignableFrom(e.getClass())) executor.execute(l, e);
        };
        handlerList(event).register(new RegisteredListener(listener, filtered, priority, plugin, ignoreCancelled));
    }

    /** The HandlerList from the nearest class that declares a static getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> type) {
        Class<?> c = type;
        while (c != null && Event.class.isAssignableFrom(c) && c != Event.class) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Error while registering listener for event type " + type + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    // ---- permissions ----

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        // The permission is only stored under its lower-case name; Bukkit's addPermission also
        // sorts it by its default value and recalculates the permissions of affected permissibles.
        permissions.put(name, perm);
    }

    @Override
    public synchronized void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

}
