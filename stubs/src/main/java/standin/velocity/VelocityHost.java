// Stand-in host runtime (not a real API): a plain Velocity proxy in memory, linked to Paper stand-in backends (standin.Link).
package standin.velocity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ProxyVersion;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import standin.Link;

public final class VelocityHost implements ProxyServer, PluginManager, ChannelRegistrar, Link.Proxy {
    private static final Logger LOG = Logger.getLogger("Velocity");

    private final Path dir;
    private final Events events = new Events();
    private final Tasks tasks = new Tasks();
    private final Console console = new Console();
    private final Map<String, LoadedPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, BackendServer> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ProxyPlayer> players = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    private VelocityHost(Path dir) {
        this.dir = dir;
    }

    /** A proxy rooted at {@code dir} (writes a default velocity.toml there if none); no plug-in loaded yet. */
    public static VelocityHost start(Path dir) throws IOException {
        Path root = dir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        Path toml = root.resolve("velocity.toml");
        if (!Files.exists(toml)) {
            Files.writeString(toml, "bind = \"0.0.0.0:25577\"\n");
        }
        return new VelocityHost(root);
    }

    /** args[0] = proxy dir (default "."): loads the jars of its plugins folder, then reads console lines. */
    public static void main(String[] args) throws Exception {
        VelocityHost host = start(Path.of(args.length > 0 ? args[0] : "."));
        host.loadJars();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "" -> {
                    }
                    case "stop" -> {
                        host.stop();
                        return;
                    }
                    case "join" -> {
                        String server = w.length > 2 ? w[2] : host.servers.keySet().stream().findFirst().orElse(null);
                        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8));
                        host.connect(w[1], id, server);
                        System.out.println(w[1] + " joined" + (server == null ? "" : " " + server));
                    }
                    case "quit" -> {
                        boolean online = host.player(w[1]) != null;
                        host.disconnect(w[1]);
                        System.out.println(online ? w[1] + " left" : "Unknown player: " + w[1]);
                    }
                    default -> System.out.println("Unknown command: " + line.trim());
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        host.stop();
    }

    /** Loads every plug-in whose velocity-plugin.json the loader can see, then fires ProxyInitializeEvent to each. */
    public List<Object> loadPlugins(ClassLoader loader) throws IOException {
        List<LoadedPlugin> fresh = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("velocity-plugin.json"))) {
            LoadedPlugin p = construct(read(url), loader);
            if (p != null) {
                fresh.add(p);
            }
        }
        return initialize(fresh);
    }

    /** Loads the jars in {@code <dir>/plugins} that carry a velocity-plugin.json, then initializes them. */
    public List<Object> loadJars() throws IOException {
        Path folder = dir.resolve("plugins");
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<Path> jars;
        try (Stream<Path> s = Files.list(folder)) {
            jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        // Every jar gets its loader first, so that each plug-in's classes see all the others'.
        Map<Path, PluginLoader> jarLoaders = new LinkedHashMap<>();
        for (Path jar : jars) {
            jarLoaders.put(jar, new PluginLoader(jar.toUri().toURL(), VelocityHost.class.getClassLoader(), loaders));
        }
        List<LoadedPlugin> fresh = new ArrayList<>();
        for (Map.Entry<Path, PluginLoader> jar : jarLoaders.entrySet()) {
            URL desc = jar.getValue().findResource("velocity-plugin.json");
            try {
                LoadedPlugin p = desc == null ? null : construct(read(desc), jar.getValue());
                if (p != null) {
                    fresh.add(p);
                }
            } catch (RuntimeException | LinkageError e) {
                LOG.log(Level.SEVERE, "Could not load " + jar.getKey().getFileName(), e);
            }
        }
        return initialize(fresh);
    }

    /** Loads one main class, described by its @Plugin annotation, and initializes it. */
    public Object load(Class<?> main) {
        Plugin a = main.getAnnotation(Plugin.class);
        if (a == null) {
            throw new IllegalArgumentException(main.getName() + " has no @Plugin");
        }
        LoadedPlugin p = construct(a.id(), a.version().isEmpty() ? null : a.version(), main);
        return p == null ? plugin(a.id()) : initialize(List.of(p)).getFirst();
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private LoadedPlugin construct(JsonObject desc, ClassLoader loader) {
        try {
            Class<?> main = Class.forName(desc.get("main").getAsString(), true, loader);
            Plugin a = main.getAnnotation(Plugin.class);
            String id = desc.has("id") ? desc.get("id").getAsString() : a.id();
            JsonElement version = desc.get("version");
            return construct(id, version == null || version.isJsonNull() ? null : version.getAsString(), main);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("main class of plug-in not found: " + desc.get("main"), e);
        }
    }

    /** Builds the main through its @Inject constructor (ProxyServer, Logger, @DataDirectory Path); null if the id is taken. */
    private LoadedPlugin construct(String id, String version, Class<?> main) {
        if (plugins.containsKey(id)) {
            return null;
        }
        try {
            // The constructor is picked by any annotation whose simple name is Inject, whatever
            // its package, and its arguments come from the fixed match on type below rather than
            // from Guice, which Velocity uses.
            Constructor<?> ctor = Arrays.stream(main.getDeclaredConstructors())
                    .filter(c -> Arrays.stream(c.getAnnotations()).anyMatch(x -> x.annotationType().getSimpleName().equals("Inject")))
                    .findFirst().orElse(null);
            if (ctor == null) {
                ctor = main.getDeclaredConstructor();
            }
            Path data = dir.resolve("plugins").resolve(id);
            Object[] args = Arrays.stream(ctor.getParameterTypes()).map(t -> {
                if (t == ProxyServer.class) {
                    return this;
                } else if (t == Logger.class) {
                    return Logger.getLogger(id);
                } else if (t == Path.class) {
                    return data;
                }
                // Only ProxyServer, java.util.logging.Logger and Path can be injected here, and a
                // Path parameter gets the data directory whether or not it carries @DataDirectory;
                // any other type fails, whereas Velocity's injector supplies more.
                throw new IllegalArgumentException("cannot inject " + t.getName() + " into " + main.getName());
            }).toArray();
            ctor.setAccessible(true);
            LoadedPlugin p = new LoadedPlugin(id, version, ctor.newInstance(args));
            plugins.put(id, p);
            events.register(p.instance(), p.instance());
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct plug-in " + id, e);
        }
    }

    private List<Object> initialize(List<LoadedPlugin> fresh) {
        for (LoadedPlugin p : fresh) {
            // Each new plug-in gets its own ProxyInitializeEvent, sent only to its handlers and
            // awaited before the next; Velocity fires one ProxyInitializeEvent to all listeners.
            events.fire(new ProxyInitializeEvent(), p.instance()).join();
        }
        return fresh.stream().map(LoadedPlugin::instance).toList();
    }

    /** The main instance of the loaded plug-in with this id, or null. */
    public Object plugin(String id) {
        LoadedPlugin p = plugins.get(id);
        return p == null ? null : p.instance();
    }

    /** Adds a named backend, bound to a Paper stand-in server. */
    public RegisteredServer registerServer(String name, Link.Backend backend) {
        BackendServer server = new BackendServer(name, backend);
        servers.put(name, server);
        return server;
    }

    /** Connects a player (or moves it) to a backend (null = none): it joins there, then the proxy's channels are announced. */
    public ProxyPlayer connect(String name, UUID id, String server) {
        BackendServer target = server == null ? null : servers.get(server);
        if (server != null && target == null) {
            throw new IllegalArgumentException("unknown server " + server);
        }
        ProxyPlayer player = players.computeIfAbsent(name, n -> new ProxyPlayer(n, id));
        player.leave();
        if (target != null) {
            player.join(target);
            target.link.playerJoined(name, id, this);
            target.link.registerChannels(id, channelIds());
        }
        return player;
    }

    /** The player leaves: the backend player quits, then the player is gone from the proxy. */
    public void disconnect(String name) {
        ProxyPlayer player = players.get(name);
        if (player != null) {
            player.leave();
            players.remove(name);
        }
    }

    /** The connected player with this name, or null. */
    public ProxyPlayer player(String name) {
        return players.get(name);
    }

    /** Ids of the channels registered on the ChannelRegistrar. */
    public Set<String> channelIds() {
        return channels.stream().map(ChannelIdentifier::getId).collect(Collectors.toUnmodifiableSet());
    }

    /** Waits (up to 10 s) until no event is queued or running and no due task is waiting or running. */
    public void flush() throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (events.busy() || tasks.busy()) {
            if (System.nanoTime() - end > 0) {
                throw new IllegalStateException("proxy events/tasks did not settle within 10 s");
            }
            Thread.sleep(1);
        }
    }

    /** Disconnects every player, fires ProxyShutdownEvent, then stops the scheduler and the event thread. */
    public void stop() throws InterruptedException {
        if (stopped) {
            return;
        }
        stopped = true;
        for (String name : List.copyOf(players.keySet())) {
            disconnect(name);
        }
        events.fire(new ProxyShutdownEvent()).join();
        tasks.shutdown();
        events.shutdown();
    }

    @Override
    public void fromBackend(UUID player, String channel, byte[] data) {
        ProxyPlayer target = players.values().stream().filter(p -> p.getUniqueId().equals(player)).findFirst().orElse(null);
        ProxyPlayer.Connection source = target == null ? null : target.connection();
        if (source == null) {
            return;
        }
        ChannelIdentifier id = channels.stream().filter(c -> c.getId().equals(channel)).findFirst().orElse(null);
        if (id == null) {
            target.toClient(channel, data.clone());
            return;
        }
        events.fire(new PluginMessageEvent(source, id, data)).thenAccept(e -> {
            if (e.getResult().isAllowed()) {
                target.toClient(channel, e.getData());
            }
        });
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        synchronized (plugins) {
            return plugins.values().stream().filter(p -> p.instance() == instance || p == instance)
                    .<PluginContainer>map(p -> p).findFirst();
        }
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(Arrays.asList(identifiers));
    }

    @Override
    public void unregister(ChannelIdentifier... identifiers) {
        Arrays.asList(identifiers).forEach(channels::remove);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Events getEventManager() {
        return events;
    }

    @Override
    public Tasks getScheduler() {
        return tasks;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public Console getConsoleCommandSource() {
        return console;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public ProxyVersion getVersion() {
        // A fixed name and version, not those of a running Velocity build.
        return new ProxyVersion("Velocity", "3.4.0-standin");
    }

    /** The proxy's root directory. */
    public Path directory() {
        return dir;
    }
}
