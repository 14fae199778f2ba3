/*
 * The server directory of a network, in one Redis hash: each server writes its own field (player
 * count, hosted game modes and the time of its beat) every heartbeat and reads everyone's back. A
 * server is alive while its last beat is younger than the timeout. The player count is taken on
 * the main thread by updatePlayerCount; the beats run on their own daemon thread, and shutdown
 * removes this server's field.
 */
package com.renlaza.speawaysdk.island.internal.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

import redis.clients.jedis.JedisPooled;

public final class RedisServerDirectory implements ServerDirectory {

    static final String KEY = "renlaza:islands:servers";

    private record Beat(ServerInfo info, long at) {
    }

    private final JedisPooled redis;
    private final String serverId;
    private final long heartbeatMillis;
    private final long timeoutMillis;
    private final Logger logger;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RenlazaSDK-Islands-Directory");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int players;
    private volatile Set<String> gameModes = Set.of();
    private volatile List<Beat> beats = List.of();

    public RedisServerDirectory(@NotNull JedisPooled redis, @NotNull String serverId, long heartbeatMillis,
                                long timeoutMillis, @NotNull Logger logger) {
        this.redis = redis;
        this.serverId = serverId;
        this.heartbeatMillis = heartbeatMillis;
        this.timeoutMillis = timeoutMillis;
        this.logger = logger;
    }

    @Override
    public void start() {
        beat();
        scheduler.scheduleAtFixedRate(this::beat, heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        scheduler.shutdownNow();
        try {
            redis.hdel(KEY, serverId);
        } catch (RuntimeException e) {
            logger.log(Level.FINE, "Island server entry not removed", e);
        }
    }

    /** Takes the online player count; main thread. */
    public void updatePlayerCount() {
        players = Bukkit.getOnlinePlayers().size();
    }

    @Override
    public boolean isAlive(@NotNull String server) {
        return liveServers().stream().anyMatch(info -> info.serverId().equals(server));
    }

    @Override
    public @NotNull List<ServerInfo> liveServers() {
        long now = System.currentTimeMillis();
        List<ServerInfo> live = new ArrayList<>();
        for (Beat beat : beats) {
            if (now - beat.at() < timeoutMillis) live.add(beat.info());
        }
        return live;
    }

    @Override
    public void setHostedGameModes(@NotNull Set<String> modes) {
        gameModes = Set.copyOf(modes);
        if (!scheduler.isShutdown()) scheduler.execute(this::beat);
    }

    /** Writes this server's field, then reads every field back. */
    private synchronized void beat() {
        try {
            JsonObject own = new JsonObject();
            own.addProperty("players", players);
            JsonArray modes = new JsonArray();
            gameModes.forEach(modes::add);
            own.add("modes", modes);
            own.addProperty("at", System.currentTimeMillis());
            redis.hset(KEY, serverId, own.toString());

            List<Beat> read = new ArrayList<>();
            for (Map.Entry<String, String> entry : redis.hgetAll(KEY).entrySet()) {
                JsonObject json = JsonParser.parseString(entry.getValue()).getAsJsonObject();
                Set<String> hosted = new HashSet<>();
                json.getAsJsonArray("modes").forEach(mode -> hosted.add(mode.getAsString()));
                read.add(new Beat(new ServerInfo(entry.getKey(), json.get("players").getAsInt(), Set.copyOf(hosted)),
                        json.get("at").getAsLong()));
            }
            beats = List.copyOf(read);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Island server heartbeat failed", e);
        }
    }
}
