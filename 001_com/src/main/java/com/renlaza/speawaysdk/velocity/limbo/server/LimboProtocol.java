/*
 * Loads the bundled per-protocol data files listed in index.json and turns each into an immutable
 * LimboProtocol, keyed by protocol number. Each file is gzipped JSON holding the covered version
 * names, the protocol number, a packet-id table, the registries and the tags. Registry data is
 * encoded to NBT once at load through NetworkNbt. Packet ids stay as JSON and are looked up by
 * state, direction and name on every call.
 */
package com.renlaza.speawaysdk.velocity.limbo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * The packet ids, registries and tags of one protocol, loaded from the bundled resources.
 */
public final class LimboProtocol {
    private static final String DIR = "/speawaysdk/limbo/";

    /** The login packets carry a session id and the online-mode flag from this version on. */
    static final int SESSION_ID_AND_ONLINE_MODE = 776;
    /** The login packet writes the game modes as varints from this version on. */
    static final int OPTIONAL_PREVIOUS_GAME_MODE = 777;

    /**
     * entries and data are read as separate arrays and used together by index, so both must have
     * the same length.
     */
    public record Registry(String id, List<String> entries, List<byte[]> data) {}

    private final List<String> versionNames;
    private final int protocol;
    private final JsonObject packets;
    private final List<Registry> registries;
    private final Map<String, Map<String, int[]>> tags;

    private LimboProtocol(List<String> versionNames, int protocol, JsonObject packets,
                          List<Registry> registries, Map<String, Map<String, int[]>> tags) {
        this.versionNames = versionNames;
        this.protocol = protocol;
        this.packets = packets;
        this.registries = registries;
        this.tags = tags;
    }

    /** The bundled protocols, keyed by protocol number. */
    @NotNull
    public static NavigableMap<Integer, LimboProtocol> loadAll() throws IOException {
        // A TreeMap orders the protocols by number, so lastEntry() is always the highest.
        var protocols = new TreeMap<Integer, LimboProtocol>();
        JsonArray index;
        try (InputStream resource = LimboProtocol.class.getResourceAsStream(DIR + "index.json")) {
            if (resource == null) {
                throw new IOException("Missing " + DIR + "index.json (run generateLimboData)");
            }
            index = JsonParser.parseReader(
                    new InputStreamReader(resource, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        for (var element : index) {
            // Keyed by the protocol field inside the file, not the number in the index; two files
            // with the same protocol keep only the later one.
            var entry = load(element.getAsInt());
            protocols.put(entry.protocol(), entry);
        }
        if (protocols.isEmpty()) {
            throw new IOException(DIR + "index.json lists no protocol");
        }
        return Collections.unmodifiableNavigableMap(protocols);
    }

    /** The newest protocol bundled. */
    @NotNull
    public static LimboProtocol load() throws IOException {
        // Parses every bundled file on each call, then keeps the highest protocol number.
        return loadAll().lastEntry().getValue();
    }

    private static LimboProtocol load(int protocolId) throws IOException {
        var path = DIR + protocolId + ".json.gz";
        try (InputStream resource = LimboProtocol.class.getResourceAsStream(path)) {
            if (resource == null) {
                throw new IOException("Missing " + path + " (run generateLimboData)");
            }
            var json = JsonParser.parseReader(new InputStreamReader(
                    new GZIPInputStream(resource), StandardCharsets.UTF_8)).getAsJsonObject();

            var registries = new ArrayList<Registry>();
            for (var element : json.getAsJsonArray("registries")) {
                var registry = element.getAsJsonObject();
                var entries = new ArrayList<String>();
                for (var entry : registry.getAsJsonArray("entries")) {
                    entries.add(entry.getAsString());
                }
                var data = new ArrayList<byte[]>();
                for (var value : registry.getAsJsonArray("data")) {
                    // A value NetworkNbt rejects, such as a JSON null in a data array, fails the
                    // whole load with an unchecked exception.
                    data.add(NetworkNbt.encode(value));
                }
                registries.add(new Registry(
                        registry.get("id").getAsString(),
                        Collections.unmodifiableList(entries),
                        Collections.unmodifiableList(data)));
            }

            // LinkedHashMap keeps the file's order, which is the order update_tags later writes.
            var tags = new LinkedHashMap<String, Map<String, int[]>>();
            for (var registry : json.getAsJsonObject("tags").entrySet()) {
                var entries = new LinkedHashMap<String, int[]>();
                for (var tag : registry.getValue().getAsJsonObject().entrySet()) {
                    var ids = tag.getValue().getAsJsonArray();
                    // Tag values are registry ids, stored as int arrays.
                    var references = new int[ids.size()];
                    for (int i = 0; i < references.length; i++) {
                        references[i] = ids.get(i).getAsInt();
                    }
                    entries.put(tag.getKey(), references);
                }
                tags.put(registry.getKey(), entries);
            }

            var names = new ArrayList<String>();
            for (var element : json.getAsJsonArray("versions")) {
                names.add(element.getAsString());
            }

            // The versions array must not be empty, or versionName() fails later.
            return new LimboProtocol(Collections.unmodifiableList(names),
                    json.get("protocol").getAsInt(), json.getAsJsonObject("packets"),
                    Collections.unmodifiableList(registries), Collections.unmodifiableMap(tags));
        }
    }

    /** The last version covered. */
    @NotNull
    public String versionName() {
        // Throws on an empty list, since size minus one is then -1.
        return versionNames.get(versionNames.size() - 1);
    }

    /** The versions this protocol covers. */
    @NotNull
    public List<String> versionNames() {
        return versionNames;
    }

    @Override
    public String toString() {
        return "LimboProtocol[" + protocol + " = " + versionRange() + "]";
    }

    /** The versions handled, as a range. */
    @NotNull
    public String versionRange() {
        // For names a, b and c the range is a-c; a single name is returned alone.
        return versionNames.size() == 1 ? versionNames.get(0)
                : versionNames.get(0) + "-" + versionName();
    }

    public int protocol() {
        return protocol;
    }

    @NotNull
    public List<Registry> registries() {
        return registries;
    }

    @NotNull
    public Map<String, Map<String, int[]>> tags() {
        return tags;
    }

    /** The protocol id of a registry entry, -1 when it is unknown. */
    public int registryId(@NotNull String registry, @NotNull String entry) {
        for (var candidate : registries) {
            if (candidate.id().equals(registry)) {
                // The id is the entry's index in the first registry with that id, -1 when the
                // entry is not in it.
                return candidate.entries().indexOf(entry);
            }
        }
        return -1;
    }

    /** The protocol id of a packet, -1 when it does not exist in this version. */
    public int packetId(@NotNull String state, @NotNull String direction, @NotNull String name) {
        var section = packets.getAsJsonObject(state);
        var byName = section == null ? null : section.getAsJsonObject(direction);
        var packet = byName == null ? null : byName.get(name);
        // A missing state, direction or name all give -1.
        return packet == null ? -1 : packet.getAsInt();
    }
}
