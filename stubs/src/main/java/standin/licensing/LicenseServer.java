// Licence server stand-in (not the real service): a local HTTP server on 127.0.0.1 that refuses every request and records it.
package standin.licensing;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every request with HTTP 403 and {@code {"error":"refused"}}. The SDK reaches it when the
 * system property {@code renlaza.license.url} is set to {@link #url()}.
 */
public final class LicenseServer {
    private static final byte[] REFUSAL = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);

    /** One request as received. */
    public record Request(String method, String path, String body) {
    }

    private final HttpServer http;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private LicenseServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 with a free port. */
    public static LicenseServer start() throws IOException {
        return start(0);
    }

    public static LicenseServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LicenseServer server = new LicenseServer(http);
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                server.requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body));
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(403, REFUSAL.length);
                out.write(REFUSAL);
            }
        });
        http.start();
        return server;
    }

    /** {@code http://127.0.0.1:<port>}. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The requests received so far, in order. */
    public List<Request> requests() {
        return List.copyOf(requests);
    }

    public void stop() {
        http.stop(0);
    }

    /** args[0] = port (default 0): runs until the process ends. */
    public static void main(String[] args) throws IOException {
        LicenseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in (refuses every request) at " + server.url());
    }
}
