/*
 * Talks to the licence server with small JSON requests: POST <address>/activate with the license
 * key, and POST <address>/verify with the bearer that a valid activation returned. The address is
 * the setting renlaza.license.url (a JVM system property), https://licensing.example by default.
 * Only a 2xx answer of the server makes a result valid; such an answer also starts the offline
 * grace of this process and writes the encrypted cache. Futures never complete exceptionally: a
 * request without an answer ends as the non-terminal error "unreachable". init only reads the
 * bearer from the cache; a grace deadline read from disk never counts.
 */
package com.renlaza.speawaysdk.license.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.license.LicenseApiErrors;
import com.renlaza.speawaysdk.license.LicenseConfig;
import com.renlaza.speawaysdk.license.LicenseManager;
import com.renlaza.speawaysdk.license.LicenseMetadata;
import com.renlaza.speawaysdk.license.LicenseResult;
import com.renlaza.speawaysdk.license.LicenseStatus;
import com.renlaza.speawaysdk.license.LicenseTelemetry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * License manager backed by the licence server's HTTP API.
 */
public final class HttpLicenseManager implements LicenseManager {

    /** System property holding the licence server's address. */
    public static final String ADDRESS_PROPERTY = "renlaza.license.url";
    static final String DEFAULT_ADDRESS = "https://licensing.example";

    /**
     * accept restarts this window on each valid answer. applyOfflineGraceIfEligible honours it
     * only until then: an answer at noon allows grace until noon three days later.
     */
    private static final Duration OFFLINE_GRACE = Duration.ofHours(72);
    /**
     * This is a per-request limit set in post, apart from the 10-second connect limit of the
     * shared client. If either runs out, the send fails and becomes an Answer with status 0.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Gson GSON = new Gson();
    private static final Logger LOG = Logger.getLogger(HttpLicenseManager.class.getName());

    /** Outcome of an activation request; {@code errorCode} is null when it succeeded. */
    public record Activation(String errorCode) {
    }

    private final LicenseConfig config;
    private final Supplier<LicenseTelemetry> telemetry;
    private final String address;
    /**
     * init or activate sets the port, and each verify body sends it. It stays 0 until one of them
     * runs.
     */
    private volatile int port;
    /**
     * The bearer and its expiry come either from the cache in init or from an activation answer.
     * verify calls the server only with a non-blank bearer whose expiry is still ahead.
     */
    private volatile String bearer;
    private volatile long bearerExpiresAtMillis;
    /** Set only by a valid server answer in this process. */
    private volatile long graceUntilMillis;
    /**
     * Metadata of the latest valid answer. Offline grace reuses it for the result it turns valid.
     */
    private volatile LicenseMetadata metadata;
    /**
     * verify and activate set this to null first, so it holds a result only when the latest
     * exchange was valid.
     */
    private volatile LicenseResult cached;

    public HttpLicenseManager(LicenseConfig config, Supplier<LicenseTelemetry> telemetry) {
        this.config = Objects.requireNonNull(config, "config");
        this.telemetry = Objects.requireNonNull(telemetry, "telemetry");
        String configured = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS).trim();
        this.address = configured.endsWith("/") ? configured.substring(0, configured.length() - 1) : configured;
    }

    /** Keeps the port and reads the bearer from the cache written for this token; no network. */
    public void init(int port) {
        this.port = port;
        // A missing file, or one without the codec's header, is skipped silently and leaves the
        // bearer unset.
        Path file = config.cacheFile();
        try {
            if (!Files.isRegularFile(file)) {
                return;
            }
            byte[] raw = Files.readAllBytes(file);
            if (!LicenseCacheCodec.isEncrypted(raw)) {
                return;
            }
            // decrypt throws when the file was written with another token or was altered. The
            // catch below only logs at fine level, and the manager goes on with no bearer.
            LicenseCacheEntry entry = GSON.fromJson(LicenseCacheCodec.decrypt(raw, config.token()), LicenseCacheEntry.class);
            // The stored token hash must match this token. The entry's graceUntilMillis is never
            // read, so grace never carries over from a cache file.
            if (entry != null && tokenHash(config.token()).equals(entry.getTokenHash())) {
                bearer = entry.bearer;
                bearerExpiresAtMillis = entry.bearerExpiresAtMillis;
            }
        } catch (IOException | RuntimeException e) {
            LOG.fine("[License] License cache not used: " + e.getMessage());
        }
    }

    public boolean hasBearerToken() {
        String b = bearer;
        return b != null && !b.isBlank();
    }

    public boolean isBearerExpired() {
        // An expiry of 0, which activate stores when expiresAt is absent, counts as expired at
        // once.
        return bearerExpiresAtMillis <= System.currentTimeMillis();
    }

    @Override
    public CompletableFuture<LicenseResult> verify() {
        // Cleared before anything else, so getCached reflects only the outcome of this call.
        cached = null;
        // This path needs no network: no bearer, or an expired one, fails locally with
        // VALIDATION_FAILED.
        if (!hasBearerToken() || isBearerExpired()) {
            return CompletableFuture.completedFuture(
                    LicenseResult.invalid(LicenseStatus.VALIDATION_FAILED, LicenseApiErrors.VERIFY_BEARER_EXPIRED));
        }
        JsonObject body = new JsonObject();
        body.addProperty("pluginId", config.pluginId());
        body.addProperty("port", port);
        body.add("telemetry", GSON.toJsonTree(telemetry.get()));
        return post("/verify", body, bearer).thenApply(answer -> {
            // Valid only for a 2xx JSON object whose "valid" is a primitive true. A 2xx reply with
            // valid false falls through and gets an error code, for example verify:http_200 when
            // the body has no error field.
            if (answer.ok() && answer.json() != null && answer.json().has("valid")
                    && answer.json().get("valid").isJsonPrimitive() && answer.json().get("valid").getAsBoolean()) {
                return accept(answer.json());
            }
            // 401 and 403 both map to the bearer-rejected reason, whatever error the body carries.
            if (answer.status() == 401 || answer.status() == 403) {
                return LicenseResult.invalid(LicenseApiErrors.mapToStatus(LicenseApiErrors.BEARER_REJECTED, false),
                        LicenseApiErrors.VERIFY_BEARER_REJECTED);
            }
            // For status 0 this is the unreachable code; otherwise it is the body's error field or
            // http_<status>, so a bare 500 gives verify:http_500.
            String code = answer.errorCode();
            return LicenseResult.invalid(LicenseApiErrors.mapToStatus(code, false), "verify:" + code);
        });
    }

    public CompletableFuture<Activation> activate(int port) {
        cached = null;
        this.port = port;
        JsonObject body = new JsonObject();
        body.addProperty("key", config.token());
        body.addProperty("pluginId", config.pluginId());
        body.addProperty("port", port);
        body.add("telemetry", GSON.toJsonTree(telemetry.get()));
        return post("/activate", body, null).thenApply(answer -> {
            // A non-2xx status, or a missing or blank "token" string, fails the activation with
            // the answer's error code.
            String token = answer.ok() ? string(answer.json(), "token") : null;
            if (token == null || token.isBlank()) {
                return new Activation(answer.errorCode());
            }
            JsonElement expiresAt = answer.json().get("expiresAt");
            // The bearer is stored before accept so that writeCache puts the new bearer and its
            // expiry into the cache.
            bearer = token;
            // The expiry is taken as sent; a missing or non-primitive expiresAt gives 0, which
            // makes a later verify fail locally.
            bearerExpiresAtMillis = expiresAt != null && expiresAt.isJsonPrimitive() ? expiresAt.getAsLong() : 0L;
            accept(answer.json());
            return new Activation(null);
        });
    }

    /** The valid result of this manager's latest server exchange, if it was valid. */
    public Optional<LicenseResult> getCached() {
        return Optional.ofNullable(cached);
    }

    /** Turns an unreachable-server failure valid while the grace of a valid answer in this process lasts. */
    public LicenseResult applyOfflineGraceIfEligible(LicenseResult result) {
        // Only an UNREACHABLE failure within grace changes; REFUSED and VALIDATION_FAILED results,
        // and valid ones, pass through unchanged.
        if (result.valid() || result.status() != LicenseStatus.UNREACHABLE || !isWithinOfflineGrace()) {
            return result;
        }
        // Keeps the failure's reason and marks the source "offline-grace", with the metadata of
        // the last valid answer.
        return new LicenseResult(true, LicenseStatus.ACTIVE, result.reason(), "offline-grace", metadata);
    }

    public boolean isWithinOfflineGrace() {
        return graceUntilMillis > System.currentTimeMillis();
    }

    public long graceUntilMillis() {
        return graceUntilMillis;
    }

    public String currentBearerPrefix() {
        String b = bearer;
        // At most the first 8 characters; an empty string when no bearer is held.
        return b == null ? "" : b.substring(0, Math.min(8, b.length()));
    }

    public boolean isDevLicense() {
        return DevLicense.isDevToken(config.token());
    }

    private LicenseResult accept(JsonObject json) {
        JsonElement meta = json.get("metadata");
        metadata = meta != null && meta.isJsonObject() ? GSON.fromJson(meta, LicenseMetadata.class) : null;
        // Grace counts from this answer, not from any earlier deadline.
        graceUntilMillis = System.currentTimeMillis() + OFFLINE_GRACE.toMillis();
        LicenseResult result = new LicenseResult(true, LicenseStatus.ACTIVE, null, "server", metadata);
        cached = result;
        // Each valid answer, from verify as well as activate, rewrites the cache.
        writeCache();
        return result;
    }

    private void writeCache() {
        LicenseCacheEntry entry = new LicenseCacheEntry();
        entry.tokenHash = tokenHash(config.token());
        entry.graceUntilMillis = graceUntilMillis;
        entry.bearer = bearer;
        entry.bearerExpiresAtMillis = bearerExpiresAtMillis;
        try {
            Files.createDirectories(config.cacheFile().toAbsolutePath().getParent());
            // A write failure is only logged; the valid result is still returned.
            Files.write(config.cacheFile(), LicenseCacheCodec.encrypt(GSON.toJson(entry), config.token()));
        } catch (IOException e) {
            LOG.warning("[License] Could not write license cache: " + e.getMessage());
        }
    }

    private CompletableFuture<Answer> post(String path, JsonObject body, String bearerToken) {
        try {
            // URI.create throws IllegalArgumentException for a malformed address. The catch below
            // turns this into status 0, reported like an unreachable server.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + path))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
            if (bearerToken != null) {
                request.header("Authorization", "Bearer " + bearerToken);
            }
            return CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .handle((response, error) -> error != null
                            ? new Answer(0, null)
                            : new Answer(response.statusCode(), parse(response.body())));
        } catch (IllegalArgumentException e) {
            LOG.warning("[License] Bad license server address " + address + ": " + e.getMessage());
            return CompletableFuture.completedFuture(new Answer(0, null));
        }
    }

    /**
     * Anything other than a JSON object, including a parse error, gives null. The Answer then
     * keeps its status but has no body.
     */
    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        // Returns null for a missing JSON object, an absent name or a non-primitive value. A
        // number comes back as its string form.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    static String tokenHash(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            // 16 hex characters are the first 8 bytes of the digest. This is enough to tell
            // whether a cache file belongs to the configured token.
            return HexFormat.of().formatHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /** A server answer; status 0 means no answer. */
    private record Answer(int status, JsonObject json) {
        boolean ok() {
            // Any 2xx status counts as success; status 0 never does.
            return status >= 200 && status < 300;
        }

        String errorCode() {
            if (status == 0) {
                return LicenseApiErrors.UNREACHABLE;
            }
            String error = string(json, "error");
            // For example, a 503 with no error field gives http_503.
            return error != null && !error.isBlank() ? error : "http_" + status;
        }
    }
}
