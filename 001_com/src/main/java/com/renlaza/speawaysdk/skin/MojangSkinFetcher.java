/*
 * Asks Mojang's public web services for profiles and skins over HTTP: the profile service turns a
 * name into the account's id, the session service gives the signed textures property of an id. The
 * hosts come from the mojang section of skins.yml. Every call completes, never exceptionally: an
 * unknown player, an HTTP error such as 429, a body that is not the expected JSON, or no answer
 * within maxWaitSeconds all give an empty result.
 */
package com.renlaza.speawaysdk.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.skin.config.SkinConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class MojangSkinFetcher {

    private final String userAgent;
    private final int maxWaitSeconds;
    private final SkinConfig.Mojang hosts;
    private final HttpClient client;

    public MojangSkinFetcher(String userAgent, int maxWaitSeconds, SkinConfig.Mojang hosts) {
        this.userAgent = userAgent;
        this.maxWaitSeconds = maxWaitSeconds;
        this.hosts = hosts;
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(maxWaitSeconds))
                .build();
    }

    /**
     * The account id Mojang knows the name by.
     */
    public CompletableFuture<Optional<UUID>> profileId(String name) {
        return get(hosts.profileBaseUrl() + "/users/profiles/minecraft/" + name, json -> {
            String id = json.getAsJsonObject().get("id").getAsString();
            return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        });
    }

    /**
     * The textures property of the account, with its signature.
     */
    public CompletableFuture<Optional<SkinTexture>> texture(UUID profileId) {
        String id = profileId.toString().replace("-", "");
        return get(hosts.sessionBaseUrl() + "/session/minecraft/profile/" + id + "?unsigned=false", json -> {
            for (JsonElement element : json.getAsJsonObject().getAsJsonArray("properties")) {
                JsonObject property = element.getAsJsonObject();
                if (property.get("name").getAsString().equals("textures")) {
                    JsonElement signature = property.get("signature");
                    return new SkinTexture(property.get("value").getAsString(),
                            signature == null ? null : signature.getAsString());
                }
            }
            return null;
        });
    }

    public void shutdown() {
        client.shutdownNow();
    }

    private <T> CompletableFuture<Optional<T>> get(String url, Function<JsonElement, T> read) {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException badName) {
            // A name that a URL cannot hold (a space, say) is no player.
            return CompletableFuture.completedFuture(Optional.empty());
        }
        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("User-Agent", userAgent)
                .timeout(Duration.ofSeconds(maxWaitSeconds))
                .GET()
                .build();
        // 204 and 404 are the services' "no such player"; any other status but 200 is a failure.
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() != 200
                        ? Optional.<T>empty()
                        : Optional.ofNullable(read.apply(JsonParser.parseString(response.body()))))
                .completeOnTimeout(Optional.empty(), maxWaitSeconds, TimeUnit.SECONDS)
                .exceptionally(error -> Optional.empty());
    }
}
