/*
 * Keeps a topic-to-JSON map and the server name, updated by BackendBridge from WELCOME through
 * replaceAll and from STATE through put, and written to a JSON file so values survive restarts.
 * Both update methods report what changed, which the bridge uses to choose listeners to notify and
 * whether to save. For a missing topic, get returns JSON null. All access holds the store's
 * monitor, except the file writing in save.
 */
package com.renlaza.speawaysdk.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The backend's mirror of the proxy's state. The proxy is the authority;
 * this store holds its last announced snapshot plus updates, so server code
 * can read the proxy's state and its server name without a round trip.
 * Threading: method-level synchronization under the store's own monitor.
 */
public final class BridgeStateStore {

    private final Path file;
    /**
     * Insertion order is kept, so the saved file lists topics in arrival order. put and replaceAll
     * store deep copies and skip JSON null.
     */
    private final Map<String, JsonElement> state = new LinkedHashMap<>();
    /**
     * Null until a welcome or a loaded file sets it.
     */
    private String serverName;

    /** @param stateFile where the snapshot is persisted (see {@link #save()}). */
    public BridgeStateStore(final Path stateFile) {
        this.file = stateFile;
    }

    /** The proxy's server name as of the last welcome. */
    public synchronized Optional<String> serverName() {
        return Optional.ofNullable(serverName);
    }

    /**
     * The latest remembered value of a topic; JSON null
     * ({@link JsonNull#INSTANCE}) when the proxy never reported it.
     */
    public synchronized JsonElement get(final String topic) {
        return state.getOrDefault(topic, JsonNull.INSTANCE);
    }

    /** The full remembered proxy state. */
    public synchronized Map<String, JsonElement> snapshot() {
        // The map copy is immutable, but its JsonElement values are the same objects the store
        // holds.
        return Map.copyOf(state);
    }

    /**
     * Applies one STATE update.
     *
     * @return whether the value changed; JSON null removes the topic and
     *     reports whether something was removed
     */
    public synchronized boolean put(final String topic, final JsonElement value) {
        if (value == null || value.isJsonNull()) {
            // Removing a topic that exists returns true, and removing an absent one returns false.
            return state.remove(topic) != null;
        }
        // The deep copy keeps later edits by the caller out of the store. Gson elements compare by
        // content, so sending the same value again returns false.
        return !Objects.equals(state.put(topic, value.deepCopy()), value);
    }

    /**
     * Replaces the whole snapshot (done on every welcome; state changes while
     * the bridge is down are thereby reconciled rather than replayed).
     *
     * @return the topics whose value changed: present in the prior snapshot
     *     but absent from the new one, or mapped to a different value —
     *     identical content yields an empty set
     */
    public synchronized Set<String> replaceAll(final String newServerName,
            final Map<String, JsonElement> newState) {
        // The name is always replaced, but a name change alone is not counted among the changed
        // topics.
        this.serverName = newServerName;
        final Set<String> changed = new HashSet<>();
        // First pass: topics the new snapshot drops.
        for (final String topic : state.keySet()) {
            if (!newState.containsKey(topic)) {
                changed.add(topic);
            }
        }
        for (final Map.Entry<String, JsonElement> entry : newState.entrySet()) {
            // Second pass: topics that are new or different. Old {a:1,b:2} and new {b:3,c:4} give
            // changed {a,b,c}.
            if (!Objects.equals(state.get(entry.getKey()), entry.getValue())) {
                changed.add(entry.getKey());
            }
        }
        state.clear();
        // JSON null values are skipped, so a topic sent as null in the welcome ends up absent.
        newState.forEach((topic, value) -> {
            if (value != null && !value.isJsonNull()) {
                state.put(topic, value.deepCopy());
            }
        });
        return changed;
    }

    // Persistence
    /**
     * Loads the persisted snapshot, replacing memory. A missing file is
     * simply the first run; a file that is not a JSON object leaves the
     * store empty. Called at bridge start.
     */
    public synchronized void load() throws IOException {
        // Memory is cleared before the file is checked, so a missing or unreadable file leaves an
        // empty store.
        state.clear();
        serverName = null;
        if (!Files.isRegularFile(file)) {
            return;
        }
        final JsonElement element =
                BridgeJson.parse(Files.readString(file, StandardCharsets.UTF_8));
        if (!element.isJsonObject()) {
            return;
        }
        final JsonObject root = element.getAsJsonObject();
        if (root.has("server") && root.get("server").isJsonPrimitive()) {
            // Any primitive is accepted; a number is read as its text.
            serverName = root.get("server").getAsString();
        }
        if (root.has("state") && root.get("state").isJsonObject()) {
            for (final Map.Entry<String, JsonElement> entry : root
                    .getAsJsonObject("state").entrySet()) {
                // Values are taken exactly as they appear in the file.
                state.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the snapshot to its file. The view is copied inside the lock;
     * the file IO happens outside it.
     */
    public void save() throws IOException {
        final JsonObject root = new JsonObject();
        // Only building the tree holds the lock. Values are added by reference, so the tree shares
        // elements with the map.
        synchronized (this) {
            if (serverName != null) {
                root.addProperty("server", serverName);
            }
            final JsonObject stateObject = new JsonObject();
            state.forEach(stateObject::add);
            root.add("state", stateObject);
        }

        // toAbsolutePath lets a bare file name still resolve to its parent directory.
        final Path directory = file.toAbsolutePath().getParent();
        if (directory != null) {
            Files.createDirectories(directory);
        }
        // The text goes to a sibling file first (state.json is written as state.json.tmp) and is
        // then moved over the target in one atomic step. Readers see either the old file or the
        // whole new one. If the file system cannot move atomically, Files.move throws and the old
        // file stays.
        final Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, BridgeJson.write(root), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
