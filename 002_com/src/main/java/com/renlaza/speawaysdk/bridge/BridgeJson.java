/*
 * Gson helpers for bridge payloads. write turns records or elements into text, read maps text onto
 * a type such as Welcome, and parse yields a JsonElement with JSON null for anything unreadable.
 * Callers never have to handle a parse exception.
 */
package com.renlaza.speawaysdk.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

/**
 * JSON codec for bridge payloads.
 */
public final class BridgeJson {

    /**
     * Default settings, so fields holding null are left out when an object is written.
     */
    public static final Gson GSON = new Gson();

    private BridgeJson() {
    }

    /** HELLO payload, backend-to-proxy. */

    public record Hello(int protocol, String sdkVersion, List<String> capabilities) {
        public Hello(int protocol, String sdkVersion, List<String> capabilities) {
            // A null list becomes empty, and any other list is copied into an immutable one;
            // List.copyOf throws NullPointerException for a null element.
            capabilities =
                    capabilities == null ? List.of() : List.copyOf(capabilities);
            this.protocol = protocol;
            this.sdkVersion = sdkVersion;
            this.capabilities = capabilities;
        }
    }

    /** WELCOME payload, proxy-to-backend: the server name plus the whole mirrored state. */

    public record Welcome(String serverName, Map<String, JsonElement> state) {
        public Welcome(String serverName, Map<String, JsonElement> state) {
            // A null map becomes empty, and any other map is copied into an immutable one.
            state = state == null ? Map.of() : Map.copyOf(state);
            this.serverName = serverName;
            this.state = state;
        }
    }

    /** Serializes an object to its JSON text (a {@link JsonElement} is written verbatim). */
    public static String write(final Object value) {
        // An element goes through Gson's JsonElement overload: JsonNull writes as null and a
        // string primitive as quoted text.
        return value instanceof JsonElement element ? GSON.toJson(element) : GSON.toJson(value);
    }

    /** Deserializes JSON text into a type; null when the text is not JSON for it. */
    public static <T> T read(final String json, final Class<T> type) {
        try {
            // Gson returns null for empty input, so a null result means empty or unreadable text.
            return GSON.fromJson(json, type);
        } catch (final JsonParseException e) {
            return null;
        }
    }

    /**
     * Parses JSON text into an element. Null, blank or unparseable input
     * reads as JSON null.
     */
    public static JsonElement parse(final String json) {
        if (json == null || json.isBlank()) {
            return JsonNull.INSTANCE;
        }
        try {
            // Malformed text such as {a is caught below and read as JSON null.
            return JsonParser.parseString(json);
        } catch (final JsonParseException e) {
            return JsonNull.INSTANCE;
        }
    }
}
