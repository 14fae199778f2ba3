/*
 * Holds one pack zip in memory and can serve it over a built-in plain HTTP server. On player join,
 * it tells each player where to download the pack and what hash to expect. The configuration
 * setters should be called before start. start reads the file, starts the server only if it is
 * enabled, and registers the join listener only when sending is on. reload swaps the bytes and
 * hash in place, so a running server serves the new pack without a restart.
 */
package com.renlaza.speawaysdk.resourcepack.impl;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Simple resource pack hosting: serves an already built zip over plain HTTP (optional) and sends
 * the pack URL to players on join. The pack can be swapped at runtime with {@link #reload(Path, String)}.
 */
public class ResourcePackServer implements Listener {

    private static final Logger LOGGER = Logger.getLogger(ResourcePackServer.class.getName());

    private final Plugin plugin;
    private final String host; // not used for serving, used to build the URL
    private final int port;

    private HttpServer server;
    private Path packFile;
    private String packHash;
    /**
     * The handler reads this field on every request, so replacing it in reload changes what is
     * served next.
     */
    private volatile byte[] packBytes;

    // --- Configuration flags ---
    /**
     * Enable built-in HTTP server (plaintext). False by default; instead host externally (HTTPS CDN/reverse proxy)
     * and use {@link #setExternalPack(String, String)}.
     */
    private boolean builtInHttpEnabled = false;
    /**
     * Whether to send the hosted pack URL on join. False by default; enable when pack is ready to be delivered.
     */
    private boolean sendToPlayers = false;
    /**
     * External pack URL (HTTPS) to be used instead of the built-in server URL.
     */
    private String externalPackUrl = null;
    /**
     * Ensures the PlayerJoin listener is registered at most once.
     */
    private boolean listenerRegistered = false;

    public ResourcePackServer(Plugin plugin, String host, int port) {
        this.plugin = plugin;
        this.host = host;
        this.port = port;
    }

    // --- Public toggles ---
    /** Enable or disable the built-in plaintext HTTP server (default: false). */
    public void setBuiltInHttpEnabled(boolean enabled) {
        this.builtInHttpEnabled = enabled;
    }
    /** Turn sending the pack URL on player join on/off (default: false). */
    public void setSendToPlayers(boolean enabled) {
        this.sendToPlayers = enabled;
        // Turning sending off leaves the listener registered; onPlayerJoin checks the flag
        // instead.
        if (enabled) ensureListenerRegistered();
    }
    /** Configure an external HTTPS pack URL and its hash; the join listener is registered if sending is enabled. */
    public void setExternalPack(String httpsUrl, String hash) {
        this.externalPackUrl = httpsUrl;
        // This overrides any hash given to start, and a later start or reload overwrites it again.
        this.packHash = hash;
        ensureListenerRegistered();
    }

    /**
     * Loads the exported zip, starts the built-in HTTP server if enabled and registers the join sender
     * if sending to players is enabled.
     * The exporter/builder is assumed to produce {@code packFile} already.
     *
     * @param packFile  path to the exported zip on disk
     * @param packHash  pack hash for client cache control
     */
    public void start(Path packFile, String packHash) throws IOException {
        this.packFile = packFile;
        this.packHash = packHash;
        this.packBytes = Files.readAllBytes(packFile);
        // Start built-in HTTP server only if enabled
        if (builtInHttpEnabled) {
            // Only the enabled flag at the time start runs matters; enabling it afterwards starts
            // no server until start is called again. A backlog of 0 leaves the queue size to the
            // system default.
            this.server = HttpServer.create(new InetSocketAddress(port), 0); // plaintext HTTP
            // HttpServer matches contexts by path prefix, so any request method under /pack gets
            // the same zip.
            this.server.createContext("/pack", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                // The length becomes Content-Length. For an empty file it is 0, which HttpServer
                // treats as a chunked response of unknown length.
                exchange.sendResponseHeaders(200, packBytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(packBytes);
                }
            });
            this.server.setExecutor(null); // default executor
            this.server.start();
            LOGGER.info("Resource pack HTTP server started on port " + port + " (plaintext HTTP only).");
        } else {
            LOGGER.fine("Built-in resource pack HTTP is disabled. Use setExternalPack(httpsUrl, hash) or setBuiltInHttpEnabled(true).");
        }
        // Register player-join sender if enabled
        if (sendToPlayers) {
            ensureListenerRegistered();
        }
    }

    private void ensureListenerRegistered() {
        // Both conditions are required, so setExternalPack called while sending is off registers
        // nothing until setSendToPlayers(true) is called.
        if (!listenerRegistered && sendToPlayers) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            listenerRegistered = true;
        }
    }

    /**
     * Stops the embedded HTTP server.
     */
    public void stop() {
        if (server != null) {
            // A delay of 0 closes the server at once without waiting for exchanges in progress.
            // Clearing the field makes a second stop call do nothing.
            server.stop(0);
            server = null;
            LOGGER.fine("Resource pack HTTP server stopped.");
        }
    }

    /**
     * Reloads the hosted pack after you regenerate {@code packFile} with new contents and hash.
     * Clients are not forced to reload.
     *
     * @param packFile path to the new zip
     * @param newHash  new pack hash for client cache control
     */
    public void reload(Path packFile, String newHash) throws IOException {
        this.packFile = packFile;
        this.packHash = newHash;
        // Players who already received the old pack are not sent the new one; only later joins get
        // the new hash.
        this.packBytes = Files.readAllBytes(packFile);
        LOGGER.fine("Resource pack reloaded. New hash: " + newHash);
    }

    /**
     * Returns the URL to download the zip from the built-in server.
     */
    public String getPackUrl() {
        // The URL is built from the constructor's host and port, not from the bound address,
        // because the server listens on every local interface.
        return "http://" + host + ":" + port + "/pack";
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Guard: only send if enabled
        if (!sendToPlayers) return;
        Player player = event.getPlayer();
        // An external URL takes priority. Otherwise the built-in URL is used only when that server
        // is enabled, and with neither, nothing is sent.
        String url = externalPackUrl != null ? externalPackUrl : (builtInHttpEnabled ? getPackUrl() : null);
        // A missing hash also stops sending, so calling setExternalPack without a hash and never
        // calling start sends nothing.
        if (url != null && packHash != null) {
            player.setResourcePack(url, packHash);
        }
    }
}
