/*
 * Drives one player socket through the handshake, status, login, configuration and play phases on
 * the thread that calls run(). It reads frames and dispatches each one by the current state to the
 * matching phase method. Login may wait for a Velocity modern-forwarding answer. Configuration
 * sends registries and tags and may then wait on the limbo's configuration hold before finishing,
 * and play only receives the spawn packets. Every outgoing frame goes through send(), which looks
 * the packet id up in the protocol chosen at handshake and writes under the object's lock, so
 * keepAlive() from another thread and the hold callback never interleave with the reader thread's
 * writes.
 */
package com.renlaza.speawaysdk.velocity.limbo.server;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One player connection to the limbo, from handshake to play.
 */
final class LimboConnection {
    /** Modern forwarding channel, answered during login. */
    private static final String VELOCITY_CHANNEL = "velocity:player_info";
    /** Modern forwarding data version. */
    private static final int FORWARDING_VERSION = 1;

    /** How long a silent connection is kept before it is dropped, in milliseconds. */
    static volatile int readTimeoutMillis = 30_000;

    /** The teleport id of the spawn position. */
    private static final int TELEPORT_ID = 1;

    private final RenlazaLimbo limbo;
    /** The protocol used with this player, chosen at handshake. */
    private volatile LimboProtocol protocol;
    private final Socket socket;

    private enum State { HANDSHAKE, STATUS, LOGIN, CONFIGURATION, PLAY }

    /**
     * Volatile because keepAlive() reads it from another thread while the reader thread advances
     * it; the shown code only ever moves it to a later phase.
     */
    private volatile State state = State.HANDSHAKE;
    /**
     * Assigned in run() before the first packet is read, so send() cannot be used before run() has
     * started.
     */
    private OutputStream out;
    /**
     * Empty until the login hello arrives; used in log messages and, when no uuid is known, to
     * build the offline UUID.
     */
    private String name = "";

    /**
     * Taken from the hello packet and replaced by the forwarded one under modern forwarding; when
     * null, finishLogin derives a name-based UUID and holdThenFinish skips the hold.
     */
    private UUID uuid;
    /**
     * Id of the outstanding forwarding query, -1 until one is sent; a custom_query_answer carrying
     * any other id is ignored.
     */
    private int forwardingQuery = -1;
    private int entityId;

    /** Set while a hold is awaiting; read timeouts are ignored until it has been answered. */
    private volatile CompletionStage<Boolean> pendingHold;

    /**
     * Starts with the limbo's default protocol, which serves only until handshake() replaces it
     * with the one the player announced.
     */
    LimboConnection(RenlazaLimbo limbo, Socket socket) {
        this.limbo = limbo;
        this.protocol = limbo.protocol();
        this.socket = socket;
    }

    /** Serves the connection until it closes. */
    void run() {
        // The try-with-resources closes the socket however the loop ends, and a close() from
        // another thread makes the blocked read fail, so the loop stops.
        try (socket) {
            this.socket.setTcpNoDelay(true);
            // A client that stalls mid-packet would otherwise hold this thread forever. Timeouts are
            // ignored while a hold is awaiting, since the player is then silent until it is answered.
            this.socket.setSoTimeout(readTimeoutMillis);
            var input = new BufferedInputStream(this.socket.getInputStream());
            this.out = this.socket.getOutputStream();
            while (!this.socket.isClosed()) {
                Packets.In packet;
                try {
                    packet = Packets.readFrame(input);
                } catch (SocketTimeoutException timeout) {
                    // While a hold is pending the read is simply retried, so a player can wait on
                    // the hold far longer than readTimeoutMillis.
                    if (this.pendingHold != null) {
                        continue;
                    }
                    throw timeout;
                }
                // The first varint of the frame is the packet id; the rest of the packet is left
                // for the phase method to read.
                handle(packet.varInt(), packet);
            }
        } catch (EOFException | SocketException | SocketTimeoutException ignored) {
            // Closed by the player or by close().
        } catch (Exception exception) {
            // Unexpected failures, such as a packet id missing from the protocol, end only this
            // connection and are logged at FINE.
            limbo.logger().log(Level.FINE, "Limbo connection of " + name + " ended", exception);
        } finally {
            // A hold that is still waiting must not outlive the connection.
            var hold = pendingHold;
            if (hold != null) {
                // cancel(false) does not interrupt whatever is computing the verdict.
                hold.toCompletableFuture().cancel(false);
            }
        }
    }

    /** Closes the connection. */
    void close() {
        // Can be called from any thread and more than once; it is how a status ping, a refused
        // login, a refused hold and a failed keep-alive end the connection.
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already gone.
        }
    }

    /**
     * Dispatches on the state at the moment the packet arrives; PLAY packets are read off the
     * stream and dropped, which keeps the connection open.
     */
    private void handle(int id, Packets.In packet) throws IOException {
        switch (state) {
            case HANDSHAKE -> handshake(packet);
            case STATUS -> status(id, packet);
            case LOGIN -> login(id, packet);
            case CONFIGURATION -> configuration(id, packet);
            default -> {
                // Play-phase packets are not answered.
            }
        }
    }

    private void handshake(Packets.In packet) throws IOException {
        // The protocol used with the player is chosen from the one it announced.
        int announcedProtocol = packet.varInt();
        // Every later packetId lookup for this player uses the protocol picked here.
        this.protocol = limbo.protocolFor(announcedProtocol);
        packet.string(32767); // the hostname, which the SDK does not read
        packet.unsignedShort(); // the port, which the SDK does not read
        // Next state 1 means a status query; every other value, not only 2, goes to login.
        state = packet.varInt() == 1 ? State.STATUS : State.LOGIN;
    }

    private void status(int id, Packets.In packet) throws IOException {
        if (id == protocol.packetId("status", "serverbound", "status_request")) {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled: a"b becomes a\"b, while the reverse order would give a\\"b and end the JSON
            // string early.
            var motd = limbo.settings().motd().replace("\\", "\\\\").replace("\"", "\\\"");
            var json = "{\"version\":{\"name\":\"" + protocol.versionName() + "\",\"protocol\":"
                + protocol.protocol() + "},\"players\":{\"max\":1000,\"online\":0},"
                + "\"description\":{\"text\":\"" + motd + "\"}}";
            send("status", "status_response", new Packets.Out().string(json));
        } else if (id == protocol.packetId("status", "serverbound", "ping_request")) {
            // The pong echoes the client's long, and the connection is closed right after since
            // status ends there.
            send("status", "pong_response", new Packets.Out().longValue(packet.longValue()));
            close();
        }
    }

    private void login(int id, Packets.In packet) throws IOException {
        if (id == protocol.packetId("login", "serverbound", "hello")) {
            name = packet.string(16);
            uuid = packet.uuid();
            if (limbo.settings().forwarding() == RenlazaLimbo.Forwarding.MODERN) {
                // The plugin message is exchanged inside the login phase.
                forwardingQuery = (int) (System.nanoTime() & Integer.MAX_VALUE);
                send("login", "custom_query", new Packets.Out()
                    .varInt(forwardingQuery)
                    .string(VELOCITY_CHANNEL)
                    .ubyte(FORWARDING_VERSION));
            } else {
                // Without modern forwarding the hello's own name and uuid are used as they are.
                finishLogin();
            }
        } else if (id == protocol.packetId("login", "serverbound", "custom_query_answer")) {
            // An answer to another query id is ignored and login keeps waiting.
            if (packet.varInt() != forwardingQuery) {
                return;
            }
            // The boolean must be read before rest(); the bytes that remain are the forwarding
            // payload handed to readForwarding.
            if (!packet.bool() || !readForwarding(packet.rest())) {
                // A missing or invalid answer means the player did not come through the proxy.
                disconnectLogin("This server only accepts connections through its proxy.");
                return;
            }
            finishLogin();
        } else if (id == protocol.packetId("login", "serverbound", "login_acknowledged")) {
            // The state moves first so that the pack reply which follows is handled by
            // configuration().
            state = State.CONFIGURATION;
            // Offers the vanilla core pack of every version this protocol covers.
            var acknowledged = new Packets.Out().varInt(protocol.versionNames().size());
            for (var version : protocol.versionNames()) {
                acknowledged.string("minecraft").string("core").string(version);
            }
            send("configuration", "select_known_packs", acknowledged);
        }
    }

    /**
     * Reads the Velocity player-info answer and checks its HMAC-SHA256 signature with the secret.
     *
     * <p>A login that answers this plugin message with a wrongly signed payload, or that comes while no
     * secret is set, is refused.</p>
     */
    private boolean readForwarding(byte[] data) throws IOException {
        // A payload needs the 32-byte HMAC-SHA256 signature plus at least one body byte.
        if (data.length < 32 + 1) {
            return false;
        }
        // The signature covers only the bytes after it.
        var signature = Arrays.copyOfRange(data, 0, 32);
        var body = Arrays.copyOfRange(data, 32, data.length);
        var secret = limbo.settings().secret();
        // With a null or blank secret the signature cannot be checked, so the login is refused.
        if (secret == null || secret.isBlank()) {
            limbo.logger().warning("Limbo: a forwarded login was refused because no forwarding secret is set. "
                + "Set the forwarding secret from velocity.toml.");
            return false;
        }
        try {
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // MessageDigest.isEqual compares the arrays in time that does not depend on where
            // they first differ.
            if (!MessageDigest.isEqual(signature, mac.doFinal(body))) {
                limbo.logger().warning("Limbo: a login with a wrong forwarding signature was refused. "
                    + "Check that the forwarding secret matches velocity.toml.");
                return false;
            }
        } catch (GeneralSecurityException exception) {
            // A missing algorithm or unusable key becomes an IOException, which run() logs and
            // which ends the connection.
            throw new IOException(exception);
        }
        var packet = new Packets.In(body);
        packet.varInt(); // the forwarding version
        packet.string(255); // the player address, which the SDK does not read
        // The forwarded uuid and name replace those from the hello, so the proxy's identity is the
        // one used from here on.
        uuid = packet.uuid();
        name = packet.string(16);
        return true;
    }

    private void finishLogin() throws IOException {
        // A null uuid is replaced by a name-based UUID from "OfflinePlayer:" plus the name, which
        // comes out the same for the same name every time.
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        var accepted = new Packets.Out().uuid(uuid).string(name).varInt(0);
        // From protocol 776 login_finished also carries a session id, here a fresh random UUID per
        // login.
        if (protocol.protocol() >= LimboProtocol.SESSION_ID_AND_ONLINE_MODE) {
            accepted.uuid(UUID.randomUUID());
        }
        send("login", "login_finished", accepted);
    }

    private void disconnectLogin(String reason) throws IOException {
        send("login", "login_disconnect", new Packets.Out().string("{\"text\":\"" + reason + "\"}"));
        close();
    }

    private void configuration(int id, Packets.In packet) throws IOException {
        if (id == protocol.packetId("configuration", "serverbound", "select_known_packs")) {
            // The pack reply decides whether registry entries are sent as references or with their
            // full data.
            sendRegistries(hasVanillaPack(packet));
        } else if (id == protocol.packetId("configuration", "serverbound", "finish_configuration")) {
            // The client's finish_configuration answers the one sent by holdThenFinish, so the
            // player spawns only after the hold has released them.
            state = State.PLAY;
            spawn();
        }
    }

    /** Whether the player kept the vanilla data pack it was offered. */
    private boolean hasVanillaPack(Packets.In packet) {
        try {
            // Any pack naming minecraft:core at a covered version counts; a malformed reply counts
            // as no pack, which makes sendRegistries send full data.
            int count = packet.varInt();
            for (int i = 0; i < count; i++) {
                var namespace = packet.string(256);
                var id = packet.string(256);
                var version = packet.string(256);
                if ("minecraft".equals(namespace) && "core".equals(id)
                    && protocol.versionNames().contains(version)) {
                    return true;
                }
            }
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }

    private void sendRegistries(boolean references) throws IOException {
        // One registry_data packet per registry; entries and data share indexes, so entry i goes
        // out with data.get(i).
        for (var registry : protocol.registries()) {
            var packet = new Packets.Out().string(registry.id()).varInt(registry.entries().size());
            for (int i = 0; i < registry.entries().size(); i++) {
                packet.string(registry.entries().get(i));
                if (references) {
                    // The client resolves the entry against the pack it accepted.
                    packet.bool(false);
                } else {
                    // Without the pack the client needs the entry's NBT, encoded once at load by
                    // NetworkNbt.
                    packet.bool(true).raw(registry.data().get(i));
                }
            }
            send("configuration", "registry_data", packet);
        }
        var tags = protocol.tags();
        // Layout: registry count, then for each registry its id and tag count, then for each tag
        // its name, the number of ids and the registry ids.
        var update = new Packets.Out().varInt(tags.size());
        for (var registry : tags.entrySet()) {
            update.string(registry.getKey()).varInt(registry.getValue().size());
            for (var tag : registry.getValue().entrySet()) {
                update.string(tag.getKey()).varInt(tag.getValue().length);
                for (int reference : tag.getValue()) {
                    update.varInt(reference);
                }
            }
        }
        send("configuration", "update_tags", update);

        // Finishing is left to the hold so registries and tags always reach the client first.
        holdThenFinish();
    }

    /**
     * Waits for the configuration hold, if any, before letting the player enter play.
     *
     * <p>The registries and tags are already sent; the configuration is only finished once the hold
     * completes.</p>
     */
    private void holdThenFinish() throws IOException {
        var hold = limbo.configurationHold();
        CompletionStage<Boolean> verdict = null;
        // Without a hook or a uuid the player is finished at once.
        if (hold != null && uuid != null) {
            try {
                verdict = hold.apply(uuid);
            } catch (RuntimeException exception) {
                // A failing hook lets the player through as if there were none.
                limbo.logger().log(Level.WARNING, "Limbo configuration hold failed for " + name, exception);
            }
        }
        // A null verdict, returned or left by a throwing hook, means this player is not held.
        if (verdict == null) {
            send("configuration", "finish_configuration", new Packets.Out());
            return;
        }
        // Set before whenComplete so that a verdict already complete, whose callback then runs at
        // once on this thread, clears it again instead of leaving a stale hold.
        pendingHold = verdict;
        verdict.whenComplete((release, failure) -> {
            // Cleared first so that read timeouts count again whatever the outcome.
            pendingHold = null;
            if (failure instanceof CancellationException) {
                // Cancelled because the connection ended.
                close();
                return;
            }
            if (failure != null) {
                // A broken hook must not trap the player, so they go through like without one.
                limbo.logger().log(Level.WARNING, "Limbo configuration hold failed for " + name, failure);
            }
            // A connection that closed or left configuration in the meantime gets nothing more.
            if (state != State.CONFIGURATION || socket.isClosed()) {
                return;
            }
            // Only TRUE releases the player; FALSE or a null result closes the connection, while a
            // failed hook lets them through.
            if (Boolean.TRUE.equals(release) || failure != null) {
                try {
                    send("configuration", "finish_configuration", new Packets.Out());
                } catch (IOException ignored) {
                    close();
                }
            } else {
                // The hold refused the player.
                close();
            }
        });
    }

    /** Puts the player in the flat world. */
    private void spawn() throws IOException {
        // Math.random() times 1_000_000 lies in 0 to 999_999, so the id lies in 1 to 1_000_000.
        entityId = 1 + (int) (Math.random() * 1_000_000);
        // A missing overworld entry gives -1, which is clamped to index 0.
        int overworld = Math.max(0, protocol.registryId("minecraft:dimension_type", "minecraft:overworld"));
        int version = protocol.protocol();
        var login = new Packets.Out()
            .integer(entityId)
            .bool(false)
            .varInt(1).string("minecraft:overworld")
            .varInt(1)
            .varInt(2)
            .varInt(2) // simulation distance
            .bool(false)
            .bool(true)
            .bool(false)
            .varInt(overworld)
            .string("minecraft:overworld")
            .longValue(0);
        if (version >= LimboProtocol.OPTIONAL_PREVIOUS_GAME_MODE) {
            login.varInt(3).varInt(0); // game mode and previous game mode as varints
        } else {
            // Before protocol 777 the same two game modes are written as unsigned bytes.
            login.ubyte(3).ubyte(255);
        }
        login.bool(false) // debug
            .bool(true) // flat
            .bool(false) // death location
            .varInt(0) // portal cooldown
            .varInt(63); // sea level
        // The online-mode flag exists only from protocol 776.
        if (version >= LimboProtocol.SESSION_ID_AND_ONLINE_MODE) {
            login.bool(false); // online mode
        }
        login.bool(false); // enforces secure chat
        send("play", "login", login);
        // Start waiting for level chunks.
        send("play", "game_event", new Packets.Out().ubyte(13).floatValue(0f));
        // The client confirms this teleport by TELEPORT_ID; the position is x 0.5, y 100.0, z 0.5,
        // followed by zeroed values.
        send("play", "player_position", new Packets.Out()
            .varInt(TELEPORT_ID)
            .doubleValue(0.5).doubleValue(100.0).doubleValue(0.5)
            .doubleValue(0.0).doubleValue(0.0).doubleValue(0.0)
            .floatValue(0f).floatValue(0f)
            .integer(0));
    }

    /** Sends the periodic challenge that keeps the client from disconnecting. */
    void keepAlive() {
        // The state is read once so the section used matches the phase that was checked; earlier
        // phases get no keep-alive.
        var phase = state;
        if (phase != State.CONFIGURATION && phase != State.PLAY) {
            return;
        }
        try {
            // The current time serves as the challenge; the client's answer is never matched
            // against it.
            send(phase == State.PLAY ? "play" : "configuration", "keep_alive",
                new Packets.Out().longValue(System.currentTimeMillis()));
        } catch (IOException exception) {
            // A failed write means the peer is gone, so the socket is closed and run() stops.
            close();
        }
    }

    private void send(String section, String packetName, Packets.Out packet) throws IOException {
        // -1 means the packet is absent from this player's protocol.
        int id = protocol.packetId(section, "clientbound", packetName);
        if (id < 0) {
            throw new IOException("No packet " + section + "/" + packetName + " in protocol " + protocol.protocol());
        }
        // The frame is built outside the lock so only the write and flush are serialized between
        // threads.
        byte[] frame = Packets.frame(id, packet);
        synchronized (this) {
            out.write(frame);
            out.flush();
        }
    }
}
