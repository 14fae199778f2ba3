/*
 * Reads and edits a configuration file's nested mapping by dotted paths such as "a.b.c", where
 * each segment is a key one level deeper. Reads resolve the parent mapping through parentOf and
 * getRaw and never create anything. set and move build missing parent mappings through mapAt.
 * Every mutation appends a short description to changes, which code in the package can read to see
 * what was altered. The root mapping is kept by reference, so edits reach whoever supplied it.
 */
package com.renlaza.speawaysdk.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The raw mapping tree of a configuration file. Keys are addressed by dotted path, and every
 * change made through this class is recorded.
 */
public final class ConfigTree {
    private final Map<String, Object> root;
    /**
     * Grows by one entry per mutation, in call order; nothing in this class clears it.
     */
    private final List<String> changes = new ArrayList<>();

    ConfigTree(Map<String, Object> root) {
        this.root = root;
    }

    /** The root mapping of the file. */
    @NotNull
    public Map<String, Object> root() {
        return root;
    }

    public boolean has(@NotNull String path) {
        Object parent = parentOf(path, false);
        // Unlike get, this tells a key holding null, which gives true, apart from a missing key.
        return parent instanceof Map<?, ?> map && map.containsKey(last(path));
    }

    @Nullable
    public Object get(@NotNull String path) {
        Object parent = parentOf(path, false);
        // A missing parent, or a parent that is not a mapping, gives null just like a missing key.
        return parent instanceof Map<?, ?> map ? map.get(last(path)) : null;
    }

    /** The direct keys of the mapping at {@code path}; empty if it is no mapping. */
    @NotNull
    public Set<String> keys(@NotNull String path) {
        // Returns the live key set of the underlying map, so later edits show through it.
        return get(path) instanceof Map<?, ?> map ? (Set<String>) map.keySet() : Collections.emptySet();
    }

    public void set(@NotNull String path, @Nullable Object value) {
        // Any non-mapping value on the way is replaced by a new mapping: set("a.b", 1) when "a"
        // holds 5 turns "a" into {b: 1}. The change is recorded even if the value is the same.
        mapAt(parentPath(path)).put(last(path), value);
        changes.add("set " + path);
    }

    @Nullable
    public Object remove(@NotNull String path) {
        Object parent = parentOf(path, false);
        // A change is recorded only when the key existed.
        if (parent instanceof Map<?, ?> map && map.containsKey(last(path))) {
            changes.add("removed " + path);
            return map.remove(last(path));
        }
        return null;
    }

    /**
     * Moves the value at {@code from} to {@code to}, creating missing parent mappings. A no-op
     * if nothing exists at {@code from}.
     */
    public void move(@NotNull String from, @NotNull String to) {
        if (!has(from)) {
            return;
        }
        // has already showed that the parent is a mapping holding the key, so parentMap's cast
        // holds here.
        Object value = parentMap(from).remove(last(from));
        mapAt(parentPath(to)).put(last(to), value);
        changes.add(from + " -> " + to);
    }

    /** Moves every key of the mapping at {@code from} under {@code to}, then removes {@code from} if it is left empty. */
    public void moveAll(@NotNull String from, @NotNull String to) {
        // The keys are copied first because each move removes an entry from the live key set being
        // iterated.
        for (String key : new ArrayList<>(keys(from))) {
            move(from + "." + key, to + "." + key);
        }
        // from is dropped only if it is still a mapping and has no keys left after the moves.
        if (get(from) instanceof Map<?, ?> map && map.isEmpty()) {
            remove(from);
        }
    }

    /** Replaces the value at {@code path}. The function receives the current value, may be null. */
    public void transform(@NotNull String path, @NotNull Function<Object, Object> function) {
        if (!has(path)) {
            return;
        }
        // The function may receive null when the key exists with a null value; the change is
        // recorded even if it returns the same value.
        Object value = function.apply(get(path));
        parentMap(path).put(last(path), value);
        changes.add("changed " + path);
    }

    @NotNull
    List<String> changes() {
        return changes;
    }

    /**
     * "a.b.c" gives "c"; a path without dots is returned as it is.
     */
    private static String last(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? path : path.substring(dot + 1);
    }

    /**
     * "a.b.c" gives "a.b"; a top-level path gives "", which stands for the root.
     */
    private static String parentPath(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(0, dot);
    }

    private Object parentOf(String path, boolean create) {
        String parentPath = parentPath(path);
        if (parentPath.isEmpty()) {
            return root;
        }
        return create ? mapAt(parentPath) : getRaw(parentPath);
    }

    private Object getRaw(String path) {
        Object node = root;
        // Returns null as soon as a step lands on something that is not a mapping; a missing key
        // carries null to the end.
        for (String segment : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parentMap(String path) {
        return (Map<String, Object>) parentOf(path, false);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> mapAt(String path) {
        Map<String, Object> node = root;
        if (path.isEmpty()) {
            return node;
        }
        // Each segment that is missing or not a mapping is replaced by a new insertion-ordered
        // mapping, so the full path always exists afterwards.
        for (String segment : path.split("\\.")) {
            Object child = node.get(segment);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<>();
                node.put(segment, child);
            }
            node = (Map<String, Object>) child;
        }
        return node;
    }
}
