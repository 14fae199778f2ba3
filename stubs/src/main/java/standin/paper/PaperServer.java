// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import com.destroystokyo.paper.profile.ProfileProperty;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Link;

/**
 * The Paper stand-in: a plain server in memory. One runs per JVM at a time (Bukkit is static); stop()
 * frees the slot for the next. The folder holds server.properties (server-port, motd, max-players),
 * plugins/ (jars, data folders) and nothing else: worlds are not saved.
 *
 * <p>Tests drive it through this class and {@link PaperPlayer}: start, load and enable plug-ins, join
 * and quit players, advance ticks; every call that touches the game runs on the main thread and waits.
 */
public final class PaperServer implements Server, Link.Backend {
    public static final String MINECRAFT_VERSION = "1.21.8";
    public static final Logger LOG = Logger.getLogger("Minecraft");
    private static volatile PaperServer current;

    private final Path dir;
    private final ServerThread thread;
    private final PaperScheduler scheduler = new PaperScheduler(this);
    private final PaperPluginManager pluginManager = new PaperPluginManager(this);
    private final PaperMessenger messenger = new PaperMessenger();
    private final PaperCommandMap commandMap = new PaperCommandMap();
    private final PaperConsole console = new PaperConsole(this);
    private final List<PaperWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, PaperPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private volatile int port;
    private final String motd;
    private final int maxPlayers;
    private volatile boolean stopping;

    private PaperServer(Path dir, boolean realtime) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        Files.createDirectories(this.dir.resolve("plugins"));
        Properties props = new Properties();
        Path propsFile = this.dir.resolve("server.properties");
        if (Files.isRegularFile(propsFile)) {
            try (Reader r = Files.newBufferedReader(propsFile, StandardCharsets.UTF_8)) {
                props.load(r);
            }
        }
        this.port = Integer.parseInt(props.getProperty("server-port", "25565").trim());
        this.motd = props.getProperty("motd", "A Minecraft Server");
        this.maxPlayers = Integer.parseInt(props.getProperty("max-players", "20").trim());
        this.thread = new ServerThread(scheduler::heartbeat, realtime);
    }

    /** Starts a server in the folder with manual ticking (tests): ticks happen only through {@link #tick(int)}. */
    public static PaperServer start(Path dir) {
        return start(dir, false);
    }

    /** Starts a server; realtime ticks every 50 ms on its own. Creates the world "world". */
    public static synchronized PaperServer start(Path dir, boolean realtime) {
        if (current != null) {
            throw new IllegalStateException("A Paper stand-in server is already running; stop it first");
        }
        PaperServer server;
        try {
            server = new PaperServer(dir, realtime);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot prepare " + dir, e);
        }
        Bukkit.setServer(server);
        current = server;
        server.thread.start();
        server.call(() -> server.createWorld(new WorldCreator("world")));
        LOG.info("Starting minecraft server version " + MINECRAFT_VERSION + " (stand-in) in " + server.dir);
        return server;
    }

    /** The running server, or null. */
    public static PaperServer current() {
        return current;
    }

    // ---------------------------------------------------------------- main thread

    /** Runs on the main thread and waits; exceptions come back here. */
    public <T> T call(Callable<T> work) {
        return thread.call(work);
    }

    public void run(Runnable work) {
        thread.call(() -> {
            work.run();
            return null;
        });
    }

    void post(Runnable job) {
        thread.post(job);
    }

    /** Waits until the main thread has run everything queued so far. */
    public void flush() {
        run(() -> { });
    }

    /** Advances n ticks on the main thread (scheduled tasks run). */
    public void tick(int n) {
        run(() -> {
            for (int i = 0; i < n; i++) thread.doTick();
        });
    }

    public long currentTick() {
        return thread.currentTick();
    }

    /** The main thread itself, for tests that check where code ran. */
    public Thread mainThread() {
        return thread;
    }

    void checkMain(String what) {
        if (!isPrimaryThread() && !stopping) {
            throw new IllegalStateException("Asynchronous " + what + "!");
        }
    }

    public boolean isStopping() {
        return stopping;
    }

    // ---------------------------------------------------------------- plug-ins

    /** Loads a plug-in jar or exploded folder with its own class loader (onLoad runs); enable it with {@link #enable}. */
    public Plugin loadPlugin(Path jarOrFolder) {
        return call(() -> {
            try {
                return pluginManager.loadPlugin(jarOrFolder.toFile());
            } catch (InvalidPluginException | InvalidDescriptionException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /** Loads a plug-in from the caller's class path: the plugin.yml text of the named resource, its main class from the context loader. */
    public JavaPlugin loadPlugin(String pluginYmlResource) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = cl.getResourceAsStream(pluginYmlResource)) {
            if (in == null) throw new IllegalArgumentException("No resource " + pluginYmlResource);
            PluginDescriptionFile description = PluginDescriptionFile.fromYaml(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return loadPlugin(description, cl);
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalStateException("Cannot read " + pluginYmlResource, e);
        }
    }

    /** Loads a plug-in described in code whose main class is on the given loader. */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader classLoader) {
        return call(() -> {
            try {
                return pluginManager.loadClasspathPlugin(description, classLoader);
            } catch (InvalidPluginException e) {
                throw new IllegalStateException(e.getMessage(), e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    /** Loads every jar in plugins/, dependencies first. */
    public List<Plugin> loadPlugins() {
        return call(() -> pluginManager.loadPlugins(getPluginsFolder()));
    }

    /** Enables every loaded plug-in not yet enabled, in load order. */
    public void enablePlugins() {
        run(() -> {
            for (JavaPlugin p : pluginManager.loadOrder()) {
                if (!p.isEnabled()) pluginManager.enablePlugin(p);
            }
        });
    }

    public void enable(Plugin plugin) {
        run(() -> pluginManager.enablePlugin(plugin));
    }

    public void disable(Plugin plugin) {
        run(() -> pluginManager.disablePlugin(plugin));
    }

    // ---------------------------------------------------------------- players

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The skin texture id the stand-in gives a player by default: sha-256 of its UUID, in hex. */
    public static String defaultTextureId(UUID id) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(id.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins a player with the offline-mode UUID of the name. */
    public PaperPlayer join(String name) {
        return join(name, offlineUuid(name));
    }

    public PaperPlayer join(String name, UUID id) {
        return join(name, id, Locale.US, null, null);
    }

    /**
     * Joins a player at the spawn of "world": PlayerJoinEvent (its join message goes to everyone
     * online), then the command list (PlayerCommandSendEvent). The profile gets the textures property
     * given, or by default a skin at http://textures.minecraft.net/texture/{@link #defaultTextureId}.
     */
    public PaperPlayer join(String name, UUID id, Locale locale, ProfileProperty textures, Link.Proxy proxy) {
        return call(() -> {
            PaperPlayer old = online.get(id);
            if (old != null) quit(old, PlayerQuitEvent.QuitReason.KICKED);
            PaperProfile profile = new PaperProfile(id, name);
            profile.setProperty(textures != null ? textures : new ProfileProperty("textures",
                    PaperProfile.texturesValue(id, name, "http://textures.minecraft.net/texture/" + defaultTextureId(id))));
            PaperWorld world = worlds.get(0);
            PaperPlayer player = new PaperPlayer(this, name, id, profile, locale, world.getSpawnLocation(), proxy);
            online.put(id, player);
            knownNames.put(id, name);
            world.addEntity(player);
            PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            if (event.joinMessage() != null) broadcast(event.joinMessage());
            player.updateCommands();
            return player;
        });
    }

    /** The player leaves: PlayerQuitEvent while still online, the open window closes, then it is gone. */
    public void quit(Player player) {
        quit((PaperPlayer) player, PlayerQuitEvent.QuitReason.DISCONNECTED);
    }

    void quit(PaperPlayer player, PlayerQuitEvent.QuitReason reason) {
        run(() -> {
            if (!player.isOnline() || online.get(player.getUniqueId()) != player) return;
            PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW), reason);
            pluginManager.callEvent(event);
            if (player.openView() != null) player.closeInventory(org.bukkit.event.inventory.InventoryCloseEvent.Reason.DISCONNECT);
            online.remove(player.getUniqueId());
            ((PaperWorld) player.getWorld()).removeEntity(player);
            player.setOffline();
            if (event.quitMessage() != null) broadcast(event.quitMessage());
        });
    }

    /** The online player with exactly this name, or null. */
    public PaperPlayer player(String name) {
        for (PaperPlayer p : online.values()) if (p.getName().equals(name)) return p;
        return null;
    }

    /** A client in the configuration phase (no player yet), for dialogs shown during configuration. */
    public PaperConfigurationConnection configurationConnection(String name, UUID id) {
        return new PaperConfigurationConnection(this, new PaperProfile(id, name));
    }

    /** Sends the message to every online player and the console. */
    public void broadcast(Component message) {
        for (PaperPlayer p : online.values()) p.sendMessage(message);
        console.sendMessage(message);
    }

    /** The console sender, with what it was sent. */
    public PaperConsole console() {
        return console;
    }

    public void setPort(int port) {
        this.port = port;
    }

    // ---------------------------------------------------------------- stop

    /** Disconnects everyone, disables the plug-ins (last loaded first), stops the threads and frees Bukkit's slot. */
    public void stop() {
        if (current != this) return;
        try {
            run(() -> {
                for (PaperPlayer p : new ArrayList<>(online.values())) quit(p, PlayerQuitEvent.QuitReason.KICKED);
                pluginManager.disablePlugins();
            });
        } finally {
            stopping = true;
            thread.shutdown();
            scheduler.shutdown();
            synchronized (PaperServer.class) {
                current = null;
                Bukkit.setServer(null);
            }
            LOG.info("Server stopped");
        }
    }

    // ---------------------------------------------------------------- Link.Backend (proxy in the same JVM)

    @Override
    public void playerJoined(String name, UUID id, Link.Proxy proxy) {
        join(name, id, Locale.US, null, proxy);
    }

    @Override
    public void registerChannels(UUID player, Set<String> channels) {
        PaperPlayer p = online.get(player);
        if (p != null) p.registerChannels(channels);
    }

    @Override
    public void playerLeft(UUID id) {
        PaperPlayer p = online.get(id);
        if (p != null) quit(p, PlayerQuitEvent.QuitReason.DISCONNECTED);
    }

    /** Queued for the main thread (not waited for); dropped when the player is not online here. */
    @Override
    public void fromProxy(UUID player, String channel, byte[] data) {
        byte[] copy = data.clone();
        post(() -> {
            PaperPlayer p = online.get(player);
            if (p != null) messenger.dispatchIncomingMessage(p, channel, copy);
        });
    }

    // ---------------------------------------------------------------- Server

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return MINECRAFT_VERSION + "-standin (MC: " + MINECRAFT_VERSION + ")"; }
    @Override public String getBukkitVersion() { return MINECRAFT_VERSION + "-R0.1-SNAPSHOT"; }
    @Override public Logger getLogger() { return LOG; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        for (PaperPlayer p : online.values()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (PaperPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        PaperPlayer p = online.get(id);
        return p != null ? p : new Offline(id, knownNames.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (Map.Entry<UUID, String> e : knownNames.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return new Offline(e.getKey(), e.getValue());
        }
        return null;
    }

    /** A player who is not online. */
    private record Offline(UUID id, String name) implements OfflinePlayer {
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOnline() { return Bukkit.getPlayer(id) != null; }
        @Override public Player getPlayer() { return Bukkit.getPlayer(id); }
    }

    @Override public PaperPluginManager getPluginManager() { return pluginManager; }
    @Override public PaperScheduler getScheduler() { return scheduler; }
    @Override public PaperMessenger getMessenger() { return messenger; }

    @Override
    public World getWorld(String name) {
        for (PaperWorld w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public World getWorld(UUID id) {
        for (PaperWorld w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    /** The existing world of that name, or a new one. Main thread only. */
    @Override
    public World createWorld(WorldCreator creator) {
        checkMain("world creation");
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        PaperWorld world = new PaperWorld(this, creator);
        worlds.add(world);
        LOG.info("Preparing level \"" + creator.name() + "\"");
        return world;
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == thread; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /** Runs a command as the sender on the main thread; an unknown one tells the sender and gives false. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        checkMain("command dispatch");
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
        return false;
    }

    @Override public PaperCommandMap getCommandMap() { return commandMap; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return createInventory(owner, size, LegacyComponentSerializer.legacySection().deserialize(title == null ? "Chest" : title));
    }

    /** A chest inventory; the size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new PaperInventory(this, InventoryType.CHEST, size, title, owner, null);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new PaperInventory(this, type, type.getDefaultSize(),
                LegacyComponentSerializer.legacySection().deserialize(title == null ? type.getDefaultTitle() : title), owner, null);
    }

    @Override public BlockData createBlockData(String data) { return PaperBlockData.parse(data); }
    @Override public BlockData createBlockData(Material material) { return PaperBlockData.of(material); }
    @Override public CommandSender createCommandSender(Consumer<? super Component> feedback) { return new FeedbackSender(this, feedback); }
    @Override public ItemFactory getItemFactory() { return PaperItemFactory.INSTANCE; }
    @Override public File getWorldContainer() { return dir.toFile(); }
    @Override public File getPluginsFolder() { return dir.resolve("plugins").toFile(); }
    @Override public int getPort() { return port; }
    @Override public String getMotd() { return motd; }
    @Override public int getMaxPlayers() { return maxPlayers; }

}
