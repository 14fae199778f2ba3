// Mojang web services stand-in (not the real services): profile lookup, session profile and skin textures on 127.0.0.1.
package standin.mojang;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * One HTTP server for the three hosts, on 127.0.0.1 and a free port; point the profile, session and
 * textures base URLs at {@link #url()}. Paths as the public services:
 * <ul>
 * <li>{@code GET /users/profiles/minecraft/<name>}: 200 {@code {"id","name"}}, unknown 404;</li>
 * <li>{@code GET /session/minecraft/profile/<32 hex>?unsigned=false}: 200 with a signed "textures"
 * property whose skin URL is {@code http://textures.minecraft.net/texture/<id>}, unknown 204, bad id 400;</li>
 * <li>{@code GET /texture/<id>}: 200 image/png, unknown 404.</li>
 * </ul>
 * Scripted answers for every request: {@link #rateLimit} (429), {@link #delay} (slow), {@link #malformed}
 * (200 with a body that is not JSON). Every request is recorded by path.
 */
public final class MojangServer implements AutoCloseable {
    private record Account(UUID id, String name, String textureId) {}

    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "mojang-standin");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Account> byName = new ConcurrentHashMap<>();
    private final Map<String, Account> byId = new ConcurrentHashMap<>();
    private final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean rateLimit;
    private volatile boolean malformed;
    private volatile long delayMillis;

    private MojangServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(workers);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MojangServer start() {
        try {
            return new MojangServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * For runs: {@code java -cp stubs-host.jar standin.mojang.MojangServer [port [skins-dir]]}; serves until killed.
     * Each {@code <name>.png} in skins-dir is an account of that name, its UUID made from the name, with that skin.
     */
    public static void main(String[] args) throws IOException {
        MojangServer mojang = new MojangServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            try (DirectoryStream<Path> skins = Files.newDirectoryStream(Path.of(args[1]), "*.png")) {
                for (Path skin : skins) {
                    String name = skin.getFileName().toString().replaceFirst("\\.png$", "");
                    byte[] png = Files.readAllBytes(skin);
                    mojang.player(name, UUID.nameUUIDFromBytes(("MojangStandin:" + name).getBytes(StandardCharsets.UTF_8)),
                            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)), ImageIO.read(new ByteArrayInputStream(png)));
                    System.out.println("Account " + name);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println("Mojang stand-in at " + mojang.url());
    }

    /** The base URL of all three services, {@code http://127.0.0.1:<port>}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an account with a skin texture served under the id. */
    public MojangServer player(String name, UUID id, String textureId, BufferedImage skin) {
        Account account = new Account(id, name, textureId);
        byName.put(name.toLowerCase(), account);
        byId.put(hex(id), account);
        textures.put(textureId, png(skin));
        return this;
    }

    /** The textures property value the session service gives the account (base64 JSON). */
    public String texturesValue(String name) {
        Account a = byName.get(name.toLowerCase());
        JsonObject skin = new JsonObject();
        skin.addProperty("url", "http://textures.minecraft.net/texture/" + a.textureId());
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject root = new JsonObject();
        root.addProperty("timestamp", 0L);
        root.addProperty("profileId", hex(a.id()));
        root.addProperty("profileName", a.name());
        root.add("textures", textures);
        return Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void rateLimit(boolean on) { rateLimit = on; }
    public void malformed(boolean on) { malformed = on; }
    public void delay(long millis) { delayMillis = millis; }

    /** How many requests had a path starting with the prefix (e.g. "/session/", "/texture/"). */
    public int requests(String pathPrefix) {
        return (int) requests.stream().filter(p -> p.startsWith(pathPrefix)).count();
    }

    @Override
    public void close() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (rateLimit) {
                send(exchange, 429, "application/json", "{\"error\":\"TooManyRequestsException\"}".getBytes(StandardCharsets.UTF_8));
            } else if (malformed) {
                send(exchange, 200, "application/json", "{\"id\":".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/users/profiles/minecraft/")) {
                Account a = byName.get(path.substring(path.lastIndexOf('/') + 1).toLowerCase());
                if (a == null) send(exchange, 404, "application/json", new byte[0]);
                else send(exchange, 200, "application/json", json("{\"id\":\"" + hex(a.id()) + "\",\"name\":\"" + a.name() + "\"}"));
            } else if (path.startsWith("/session/minecraft/profile/")) {
                String id = path.substring(path.lastIndexOf('/') + 1);
                Account a = byId.get(id);
                if (!id.matches("[0-9a-f]{32}")) send(exchange, 400, "application/json", new byte[0]);
                else if (a == null) send(exchange, 204, "application/json", new byte[0]);
                else send(exchange, 200, "application/json", json(sessionProfile(a)));
            } else if (path.startsWith("/texture/")) {
                byte[] png = textures.get(path.substring("/texture/".length()));
                if (png == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "image/png", png);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private String sessionProfile(Account a) {
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", texturesValue(a.name()));
        property.addProperty("signature", Base64.getEncoder().encodeToString(("signed:" + a.name()).getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject root = new JsonObject();
        root.addProperty("id", hex(a.id()));
        root.addProperty("name", a.name());
        root.add("properties", properties);
        return root.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(UUID id) {
        return id.toString().replace("-", "");
    }

    private static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
