/*
 * The island engine's settings file, islands/config.yml, read through ConfigLib with these field
 * values as the defaults: the message language, STANDALONE or NETWORK mode with this server's id,
 * the /island aliases, storage (SQLite file, or MySQL/MariaDB through a pool), the Redis network
 * settings, and gameplay timings. Keys are written in kebab case.
 */
package com.renlaza.speawaysdk.island.internal.config;

import de.exlll.configlib.Configuration;

import java.util.ArrayList;
import java.util.List;

@Configuration
public final class IslandEngineConfig {

    public enum Mode { STANDALONE, NETWORK }

    public enum StorageType { SQLITE, MYSQL }

    /** How network mode picks the server for a new island. */
    public enum HostSelection { PLAYER_COUNT, ISLAND_COUNT }

    private String language = "en";
    private Mode mode = Mode.STANDALONE;
    /** This server's name on the proxy. */
    private String serverId = "server";
    private List<String> commandAliases = new ArrayList<>(List.of("is"));
    private Storage storage = new Storage();
    private Network network = new Network();
    private Gameplay gameplay = new Gameplay();

    public String language() { return language; }
    public Mode mode() { return mode; }
    public boolean network() { return mode == Mode.NETWORK; }
    public String serverId() { return serverId; }
    public List<String> commandAliases() { return commandAliases; }
    public Storage storage() { return storage; }
    public Network networkSettings() { return network; }
    public Gameplay gameplay() { return gameplay; }

    @Configuration
    public static final class Storage {
        private StorageType type = StorageType.SQLITE;
        private String host = "127.0.0.1";
        private int port = 3306;
        private String database = "islands";
        private String username = "islands";
        private String password = "";
        private int poolSize = 10;

        public StorageType type() { return type; }
        public String host() { return host; }
        public int port() { return port; }
        public String database() { return database; }
        public String username() { return username; }
        public String password() { return password; }
        public int poolSize() { return poolSize; }
    }

    @Configuration
    public static final class Network {
        private String redisUrl = "redis://127.0.0.1:6379";
        private int requestTimeoutSeconds = 10;
        private int lockTimeoutSeconds = 10;
        private int heartbeatIntervalSeconds = 5;
        private int heartbeatTimeoutSeconds = 15;
        /** The modes whose islands this server hosts; empty means all. */
        private List<String> hostedGameModes = new ArrayList<>();
        private HostSelection hostSelection = HostSelection.PLAYER_COUNT;
        private int pendingTeleportSeconds = 30;

        public String redisUrl() { return redisUrl; }
        public int requestTimeoutSeconds() { return requestTimeoutSeconds; }
        public int lockTimeoutSeconds() { return lockTimeoutSeconds; }
        public int heartbeatIntervalSeconds() { return heartbeatIntervalSeconds; }
        public int heartbeatTimeoutSeconds() { return heartbeatTimeoutSeconds; }
        public List<String> hostedGameModes() { return hostedGameModes; }
        public HostSelection hostSelection() { return hostSelection; }
        public int pendingTeleportSeconds() { return pendingTeleportSeconds; }
    }

    @Configuration
    public static final class Gameplay {
        private int saveIntervalSeconds = 300;
        private int clearBlocksPerTick = 50000;
        private int levelCooldownSeconds = 60;
        private int inviteExpireSeconds = 300;
        private boolean voidTeleport = true;

        public int saveIntervalSeconds() { return saveIntervalSeconds; }
        public int clearBlocksPerTick() { return clearBlocksPerTick; }
        public int levelCooldownSeconds() { return levelCooldownSeconds; }
        public int inviteExpireSeconds() { return inviteExpireSeconds; }
        public boolean voidTeleport() { return voidTeleport; }
    }
}
