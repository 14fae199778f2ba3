/*
 * Runs one shared island engine behind static entry points. register checks a game mode provider
 * on the main thread, creates and starts the engine on the first call, and then adds the mode;
 * unregister removes a mode and stops the engine once none remain. start builds everything in a
 * fixed order: config and messages, worker threads, storage and its migration, then either
 * Redis-backed or local bus, locks, store and directory (picked by the network flag), then the
 * helper ops, listeners, permissions, command and flush timers. The helpers get the engine itself
 * and reach shared state through its fields and accessors. A failed start is rolled back by
 * abortStart, and stop flushes data first and runs every teardown step even if an earlier one
 * fails.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.RenlazaSDK;
import com.renlaza.speawaysdk.config.impl.ConfigLibManager;
import com.renlaza.speawaysdk.island.api.GameModeProvider;
import com.renlaza.speawaysdk.island.api.IslandApi;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.WorldSpec;
import com.renlaza.speawaysdk.island.internal.command.IslandCommand;
import com.renlaza.speawaysdk.island.internal.config.IslandEngineConfig;
import com.renlaza.speawaysdk.island.internal.listener.MovementListener;
import com.renlaza.speawaysdk.island.internal.listener.ProtectionListener;
import com.renlaza.speawaysdk.island.internal.listener.SessionListener;
import com.renlaza.speawaysdk.island.internal.model.IslandData;
import com.renlaza.speawaysdk.island.internal.network.ExpiringStore;
import com.renlaza.speawaysdk.island.internal.network.IslandLocks;
import com.renlaza.speawaysdk.island.internal.network.LocalExpiringStore;
import com.renlaza.speawaysdk.island.internal.network.LocalIslandLocks;
import com.renlaza.speawaysdk.island.internal.network.LocalMessageBus;
import com.renlaza.speawaysdk.island.internal.network.LocalServerDirectory;
import com.renlaza.speawaysdk.island.internal.network.MessageBus;
import com.renlaza.speawaysdk.island.internal.network.RedisExpiringStore;
import com.renlaza.speawaysdk.island.internal.network.RedisIslandLocks;
import com.renlaza.speawaysdk.island.internal.network.RedisMessageBus;
import com.renlaza.speawaysdk.island.internal.network.RedisServerDirectory;
import com.renlaza.speawaysdk.island.internal.network.ServerDirectory;
import com.renlaza.speawaysdk.island.internal.storage.Db;
import com.renlaza.speawaysdk.island.internal.storage.IslandRepository;
import com.renlaza.speawaysdk.island.internal.world.VoidChunkGenerator;
import com.renlaza.speawaysdk.messaging.RedisMessagingBackend;
import com.renlaza.speawaysdk.storage.StorageConfig;
import com.renlaza.speawaysdk.storage.StorageProvider;
import com.renlaza.speawaysdk.storage.impl.HikariStorageProvider;
import com.renlaza.speawaysdk.storage.impl.SqliteStorageProvider;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import redis.clients.jedis.JedisPooled;

/**
 * The island engine — a single running instance.
 *
 * The first game mode registration creates and {@link #start() starts} the
 * engine (loading the shared config, opening storage, wiring the bus, locks,
 * store and server directory), every later registration adds a mode to the
 * running engine, and unregistering the last one {@link #stop() stops} it,
 * flushing island data first.
 *
 * The engine holds the shared config and storage, the message bus, the island
 * locks, the expiring store, the server directory, the island cache, and one
 * {@link RegisteredMode} per registered game mode.
 */
public final class IslandEngine {

    /** Allowed game mode ids. */
    private static final java.util.regex.Pattern GAME_MODE_ID =
        java.util.regex.Pattern.compile("[a-z0-9_-]{1,32}");

    /**
     * Created once at class load, so api() and apiFacade() always hand out this same object,
     * whether or not an engine is running.
     */
    private static final IslandApiImpl API = new IslandApiImpl();

    /** The one engine — or null between the last unregister and the next register. */
    private static volatile IslandEngine running;

    /** The API object; the same instance across engine starts and stops. */
    public static @NotNull IslandApi api() { return API; }

    /** The running engine, or null. */
    @Nullable
    static IslandEngine running() { return running; }

    /** The running engine, or an operation error for the API facade. */
    @NotNull
    static IslandEngine require() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same engine even if it is cleared meanwhile.
        IslandEngine engine = running;
        if (engine == null) {
            throw new IslandOperationException(
                IslandOperationException.Reason.UNKNOWN_GAMEMODE,
                "The island engine is not running (no game mode registered)"
            );
        }
        return engine;
    }

    /**
     * Registers a game mode: creates/starts the engine for the first provider,
     * adds the mode for every later one. Main thread only.
     */
    static synchronized void register(@NotNull GameModeProvider provider) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("registerGameMode must be called on the main thread");
        }
        // The id must be 1 to 32 characters of lowercase letters, digits, underscore or hyphen.
        // For example, "sky_block" passes and "SkyBlock" fails on the capitals. This check and the
        // template check run before any engine is created, so a bad provider never triggers a
        // start.
        if (!GAME_MODE_ID.matcher(provider.id()).matches()) {
            throw new IllegalArgumentException(
                "Game mode id must match " + GAME_MODE_ID.pattern() + ": " + provider.id());
        }
        if (provider.templates().isEmpty()) {
            throw new IllegalArgumentException(
                "Game mode " + provider.id() + " has no templates");
        }
        IslandEngine engine = running;
        // running is set only after start returns. On failure abortStart releases what was
        // acquired, the exception propagates, and running stays null, so the next register builds
        // a fresh engine.
        if (engine == null) {
            engine = new IslandEngine();
            try {
                engine.start();
            } catch (RuntimeException e) {
                engine.abortStart();
                throw e;
            }
            running = engine;
        }
        try {
            engine.addMode(provider);
        } catch (RuntimeException e) {
            // A first mode that fails to load leaves no engine running without modes: it is
            // stopped like after the last unregister, and the next register starts a fresh one.
            if (engine.modes.isEmpty()) {
                running = null;
                engine.stop();
            }
            throw e;
        }
    }

    /** Unregisters a mode; the last one stops the engine. */
    static synchronized void unregister(@NotNull String id) {
        IslandEngine engine = running;
        // No engine means nothing to remove; an unknown id is also a no-op, because removeMode
        // returns early.
        if (engine == null) return;
        engine.removeMode(id);
        if (engine.modes.isEmpty()) {
            // Cleared before stop, so require() fails with UNKNOWN_GAMEMODE during teardown
            // instead of returning an engine that is shutting down.
            running = null;
            engine.stop();
        }
    }

    final JavaPlugin plugin;
    final Logger logger;
    /**
     * These fields stay null until start assigns them.
     */
    IslandEngineConfig config;
    IslandMessages messages;
    Db db;
    final IslandRepository repository = new IslandRepository();
    MessageBus bus;
    IslandLocks locks;
    ExpiringStore store;
    ServerDirectory directory;
    IslandCache cache;
    ExecutorService worker;
    /**
     * Insertion order is registration order, which modes(), gameModeIds() and hostedModeIds() all
     * expose.
     */
    final Map<String, RegisteredMode> modes = new LinkedHashMap<>();

    IslandOps ops;
    MemberOps members;
    TeleportOps teleports;
    UpgradeOps upgrades;
    TaskOps tasks;
    IslandCommand command;

    /**
     * Every listener and timer this engine creates is kept here, so abortStart and stop undo
     * exactly what was registered.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final List<org.bukkit.scheduler.BukkitTask> timers = new ArrayList<>();

    /** The attached PlaceholderAPI expansion, or null. */
    private Object placeholders;

    /**
     * Only the plugin and logger are bound here; all other state is built in start().
     */
    private IslandEngine() {
        this.plugin = JavaPlugin.getPlugin(RenlazaSDK.class);
        this.logger = plugin.getLogger();
    }

    // ---- lifecycle --------------------------------------------------

    private void start() {
        // All island files live under the plugin data folder's "islands" subfolder: config.yml,
        // the message files and, for SQLite, islands.db.
        Path dataRoot = plugin.getDataFolder().toPath().resolve("islands");
        config = new ConfigLibManager<>(IslandEngineConfig.class, dataRoot.resolve("config.yml")).load();
        messages = IslandMessages.load(plugin, dataRoot, config.language());

        // Two daemon threads, both with the same name, so they never keep the JVM alive. The pool
        // is also handed to RedisExpiringStore in network mode.
        worker = Executors.newFixedThreadPool(2, command -> {
            Thread t = new Thread(command, "RenlazaSDK-Islands-Worker");
            t.setDaemon(true);
            return t;
        });

        // The worker pool already exists when this throws, which is why abortStart shuts the
        // worker down when it is non-null.
        if (config.network() && config.storage().type() != IslandEngineConfig.StorageType.MYSQL) {
            throw new IllegalStateException(
                "Island NETWORK mode needs storage.type: MYSQL");
        }

        boolean mysql = config.storage().type() == IslandEngineConfig.StorageType.MYSQL;
        StorageProvider provider;
        if (mysql) {
            provider = new HikariStorageProvider();
            IslandEngineConfig.Storage storage = config.storage();
            provider.init(new StorageConfig(
                storage.host(), storage.port(), storage.database(), storage.username(), storage.password(),
                storage.poolSize()));
        } else {
            provider = new SqliteStorageProvider(dataRoot.resolve("islands.db"));
            provider.init(StorageConfig.of("", 0, "", "", ""));
        }
        // The configured pool size is passed to Db for SQLite too, not only for MySQL.
        db = new Db(provider, mysql, config.storage().poolSize(), logger);
        try {
            // The schema migration runs synchronously before anything uses the repository.
            // SQLException is a checked exception, so it is wrapped in IllegalStateException; that
            // lets register's RuntimeException handler run abortStart.
            db.sync(connection -> {
                repository.migrate(connection);
                return null;
            });
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("Island storage migration failed", e);
        }

        String serverId = config.serverId();
        if (config.network()) {
            IslandEngineConfig.Network net = config.networkSettings();
            // One JedisPooled client is shared by the locks, the store and the directory, while
            // the bus gets its own RedisMessagingBackend built from the same URL. Second settings
            // become milliseconds, so a 5-second request timeout becomes 5000.
            JedisPooled jedis = new JedisPooled(URI.create(net.redisUrl()));
            bus = new RedisMessageBus(serverId, new RedisMessagingBackend(net.redisUrl()),
                net.requestTimeoutSeconds() * 1000L, logger);
            locks = new RedisIslandLocks(jedis, net.lockTimeoutSeconds() * 1000L);
            store = new RedisExpiringStore(jedis, worker);
            directory = new RedisServerDirectory(jedis, serverId,
                net.heartbeatIntervalSeconds() * 1000L, net.heartbeatTimeoutSeconds() * 1000L, logger);
        } else {
            // In-process versions are used when the network flag is off.
            bus = new LocalMessageBus(serverId, logger);
            locks = new LocalIslandLocks();
            store = new LocalExpiringStore();
            directory = new LocalServerDirectory(serverId);
        }
        cache = new IslandCache(serverId);

        // Each helper gets the whole engine and is built after the bus, locks, store, directory
        // and cache fields have been assigned.
        ops = new IslandOps(this);
        members = new MemberOps(this);
        teleports = new TeleportOps(this);
        upgrades = new UpgradeOps(this);
        tasks = new TaskOps(this);

        // Handlers are attached before the bus starts, so they are in place when delivery begins.
        ops.registerBusHandlers();
        bus.start();
        directory.start();

        // listen() registers with Bukkit and records the listener for later unregistration.
        listen(new ProtectionListener(this));
        listen(new MovementListener(this));
        listen(new SessionListener(this));
        listen(tasks.listener());

        // When the SDK plugin disables, the engine shuts down with it.
        listen(new Listener() {
            @EventHandler
            public void onSdkDisable(org.bukkit.event.server.PluginDisableEvent event) {
                // Compared by identity with the SDK plugin, so only the SDK's own disable triggers
                // shutdownAll, even if game mode plugins never unregister.
                if (event.getPlugin() == plugin) shutdownAll();
            }
        });

        // FALSE means nobody, operators included, has bypass unless it is granted explicitly;
        // admin defaults to operators.
        registerPermission("speawaysdk.island.bypass", PermissionDefault.FALSE);
        registerPermission("speawaysdk.island.admin", PermissionDefault.OP);

        // The command is built with the configured aliases; addMode and removeMode call refresh()
        // on it after each mode change.
        command = new IslandCommand(this, config.commandAliases());
        command.register();

        // Seconds become ticks at 20 per second, so 300 seconds gives 6000 ticks. The same value
        // is the initial delay and the period, so the first flush comes one full interval after
        // start.
        long flushTicks = config.gameplay().saveIntervalSeconds() * 20L;
        timers.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ops.flushStats();
            tasks.flush();
        }, flushTicks, flushTicks));
        // Only the Redis directory gets a player-count update, every 20 ticks, starting 20 ticks
        // after start.
        if (directory instanceof RedisServerDirectory redis) {
            timers.add(Bukkit.getScheduler().runTaskTimer(
                plugin, redis::updatePlayerCount, 20L, 20L));
        }

        // PlaceholderAPI is optional: a failed registration only logs a warning.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                // The catch takes Throwable, so Errors raised while loading the expansion classes
                // are logged as well as exceptions, and start continues.
                placeholders = com.renlaza.speawaysdk.island.internal.papi
                    .IslandPlaceholders.register(this);
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Island placeholders could not be registered", t);
            }
        }

        logger.fine("Island engine started ("
            + config.mode() + ", server " + serverId + ", " + config.storage().type() + ").");
    }

    /** Registers a plugin permission unless it already exists. */
    private static void registerPermission(String name, PermissionDefault defaults) {
        // Bukkit's addPermission rejects a name that is already defined, and a restarted engine
        // would register the same names again; an existing permission keeps its old default.
        if (Bukkit.getPluginManager().getPermission(name) == null) {
            Bukkit.getPluginManager().addPermission(
                new org.bukkit.permissions.Permission(name, defaults));
        }
    }

    private void listen(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        listeners.add(listener);
    }

    /**
     * Cleanup after a {@link #start()} that failed mid-way: undo whatever was
     * already acquired — timers, listeners, command, transports, storage, threads.
     */
    private void abortStart() {
        // Each resource is checked for null because start may have thrown before assigning it. No
        // flush happens here, since no mode has been added yet.
        timers.forEach(org.bukkit.scheduler.BukkitTask::cancel);
        timers.clear();
        if (command != null) step("command", command::unregister);
        listeners.forEach(HandlerList::unregisterAll);
        listeners.clear();
        if (directory != null) step("directory", directory::shutdown);
        if (bus != null) step("bus", bus::shutdown);
        if (locks != null) step("locks", locks::shutdown);
        if (db != null) step("storage", db::shutdown);
        // shutdown() lets queued tasks finish but accepts no new ones.
        if (worker != null) worker.shutdown();
    }

    /** Last-mode stop: final flush, then tear everything down. */
    private void stop() {
        // Timers are cancelled first, so a scheduled flush cannot run alongside the final one.
        timers.forEach(org.bukkit.scheduler.BukkitTask::cancel);
        timers.clear();
        step("flush", () -> {
            // join() blocks the calling thread until both flushes complete, so island data is
            // written before storage is shut down further below.
            ops.flushStats().join();
            tasks.flush().join();
        });
        if (placeholders != null) {
            Object attached = placeholders;
            placeholders = null; // cleared first: a throwing unregister is not retried
            step("placeholders", () -> com.renlaza.speawaysdk.island.internal.papi
                .IslandPlaceholders.unregister(attached));
        }
        if (command != null) step("command", command::unregister);
        listeners.forEach(HandlerList::unregisterAll);
        listeners.clear();
        // Unlike abortStart there are no null checks, because stop only runs on an engine whose
        // start completed.
        step("directory", directory::shutdown);
        step("bus", bus::shutdown);
        step("locks", locks::shutdown);
        step("storage", db::shutdown);
        worker.shutdown();
        // The cache is cleared last, after every component that might read it is shut down.
        cache.clear();
        logger.fine("Island engine stopped.");
    }

    /** A step that must not abort the rest of the teardown. */
    private void step(String what, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Island engine shutdown step '" + what + "' failed", e);
        }
    }

    /** Removes every registered mode and stops the engine. */
    private static synchronized void shutdownAll() {
        IslandEngine engine = running;
        if (engine == null) return;
        // running is cleared before teardown, like unregister does. The keys are copied because
        // removeMode removes entries from modes while they are being iterated.
        running = null;
        for (String id : new ArrayList<>(engine.modes.keySet())) engine.removeMode(id);
        engine.stop();
    }

    // ---- game modes ---------------------------------------------------

    private void addMode(GameModeProvider provider) {
        // A duplicate id is rejected before any world or data is loaded.
        if (modes.containsKey(provider.id())) {
            throw new IllegalStateException("Game mode already registered: " + provider.id());
        }
        // Whether this server hosts the mode is decided once, here, from the config.
        RegisteredMode mode = new RegisteredMode(provider, config, hostsHere(provider.id()));
        if (mode.hosted()) {
            // The world must exist before hosted islands are cached and dirty slots resume.
            mode.world(createWorld(provider.worldSpec()));
            String server = config.serverId();
            // Both queries are joined on the calling main thread, one after the other, so
            // registration blocks until the hosted islands and occupied slots are read.
            List<IslandData> hosted = db.async(c -> repository.findHosted(c, server, provider.id())).join();
            mode.loadOccupied(db.async(c -> repository.occupiedSlots(c, server, provider.id())).join());
            modes.put(provider.id(), mode);
            hosted.forEach(data -> cache.put(data, true));
            // Resume dirty slots now that the world and the occupied slots are loaded.
            ops.resumeDirtySlots(mode);
            logger.fine("Game mode " + provider.id() + " registered: " + hosted.size()
                + " islands hosted in " + provider.worldSpec().worldName() + ".");
        } else {
            // A routing-only mode gets no world and loads nothing from storage.
            modes.put(provider.id(), mode);
            logger.fine("Game mode " + provider.id() + " registered (routing only, islands hosted elsewhere).");
        }
        // The directory is given only the hosted mode ids, recomputed in full after every change.
        directory.setHostedGameModes(hostedModeIds());
        command.refresh();
    }

    private void removeMode(String id) {
        RegisteredMode mode = modes.get(id);
        if (mode == null) return;
        // A failed flush is logged and does not stop the unregistration.
        try {
            // The flushes cover all pending stats and tasks, not only this mode's, and removal
            // goes ahead even when they fail.
            ops.flushStats().join();
            tasks.flush().join();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Flushing " + id + " island data failed", e);
        }
        // Upgrade and task registrations are dropped before the mode leaves the map and its
        // islands leave the cache.
        upgrades.unregisterGameMode(id);
        tasks.unregisterGameMode(id);
        modes.remove(id);
        cache.removeGameMode(id);
        directory.setHostedGameModes(hostedModeIds());
        command.refresh();
        logger.fine("Game mode " + id + " unregistered.");
    }

    /** NETWORK mode: is the mode in this server's hosted list (empty = all)? */
    private boolean hostsHere(String id) {
        // Outside network mode every mode is hosted. In network mode an empty list means all
        // modes, and ids match case-insensitively, so a configured "SkyBlock" hosts the mode
        // "skyblock".
        if (!config.network()) return true;
        List<String> hosted = config.networkSettings().hostedGameModes();
        return hosted.isEmpty() || hosted.stream().anyMatch(m -> m.equalsIgnoreCase(id));
    }

    private Set<String> hostedModeIds() {
        // Keeps registration order and includes only hosted modes.
        Set<String> ids = new java.util.LinkedHashSet<>();
        modes.values().stream().filter(RegisteredMode::hosted).forEach(mode -> ids.add(mode.id()));
        return ids;
    }

    private World createWorld(WorldSpec spec) {
        // A world that is already loaded is reused with its existing generator. Only a new world
        // gets the spec's generator, or VoidChunkGenerator when the spec has none, with structures
        // off.
        World world = Bukkit.getWorld(spec.worldName());
        if (world == null) {
            world = Bukkit.createWorld(new WorldCreator(spec.worldName())
                .environment(spec.environment())
                .generator(spec.generator() != null ? spec.generator() : new VoidChunkGenerator())
                .generateStructures(false));
        }
        // Bukkit.createWorld can return null, so the result is checked again.
        if (world == null) {
            throw new IllegalStateException("Could not create island world " + spec.worldName());
        }
        // The spawn radius and the spec's configurer are applied to both reused and new worlds.
        world.setGameRule(GameRule.SPAWN_RADIUS, 0);
        spec.configurer().accept(world);
        return world;
    }

    // ---- accessors ----------------------------------------------------------

    public @NotNull String serverId() { return config.serverId(); }

    public @NotNull Optional<RegisteredMode> mode(@NotNull String gameModeId) {
        return Optional.ofNullable(modes.get(gameModeId));
    }

    public @NotNull RegisteredMode requireMode(@NotNull String gameModeId) {
        RegisteredMode mode = modes.get(gameModeId);
        if (mode == null) {
            throw new IslandOperationException(
                IslandOperationException.Reason.UNKNOWN_GAMEMODE, gameModeId);
        }
        return mode;
    }

    public @NotNull Collection<RegisteredMode> modes() { return modes.values(); }

    /**
     * A linear scan in registration order that compares world references by identity.
     */
    public @NotNull Optional<RegisteredMode> modeByWorld(@NotNull World world) {
        for (RegisteredMode mode : modes.values()) {
            if (mode.world() == world) return Optional.of(mode);
        }
        return Optional.empty();
    }

    /** A view of the given record with its upgrade effects applied. */
    public @NotNull IslandView view(@NotNull IslandData data) {
        // modes.get returns null for an unregistered mode, and IslandView then falls back to the
        // default options.
        return new IslandView(data, modes.get(data.gameModeId()), serverId(), upgrades::definition);
    }

    // ---- API facade wiring (internal) ---------------------------------------

    public @NotNull JavaPlugin plugin() { return plugin; }
    public @NotNull IslandMessages messages() { return messages; }
    public @NotNull IslandEngineConfig config() { return config; }

    /** The stable API object. */
    public @NotNull IslandApi apiFacade() { return API; }

    public @NotNull IslandOps ops() { return ops; }
    public @NotNull MemberOps memberOps() { return members; }
    public @NotNull TeleportOps teleportOps() { return teleports; }
    public @NotNull UpgradeOps upgradeOps() { return upgrades; }
    public @NotNull TaskOps taskOps() { return tasks; }

    /**
     * A copy, so callers never see later registrations.
     */
    public @NotNull List<String> gameModeIds() { return List.copyOf(modes.keySet()); }

    public @NotNull Optional<GameModeProvider> provider(@NotNull String gameModeId) {
        return mode(gameModeId).map(RegisteredMode::provider);
    }
}
