// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section held in memory, keys in insertion (file) order. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;
    private final String name;

    protected MemorySection() {
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String k : child.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            values.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (Map.Entry<String, Object> c : child.getValues(true).entrySet()) {
                    values.put(e.getKey() + "." + c.getKey(), c.getValue());
                }
            }
        }
        return values;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path) != null; }
    @Override public String getCurrentPath() { return path; }
    @Override public String getName() { return name; }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // Keys are always split on '.', whereas Bukkit splits on the root's configured path
        // separator, which is '.' by default.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection child)) return def;
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            MemorySection child;
            if (next instanceof MemorySection existing) {
                child = existing;
            } else {
                if (value == null) return;
                child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
            }
            section = child;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(section, last);
            child.putAll(m);
            section.map.put(last, child);
        } else {
            section.map.put(last, value);
        }
    }

    /** Copies a plain nested map in (used when loading). */
    protected void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                MemorySection child = new MemorySection(this, key);
                child.putAll(m);
                map.put(key, child);
            } else {
                map.put(key, e.getValue());
            }
        }
    }

    /** This section as a plain nested map (used when saving). */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toPlainMap() : e.getValue());
        }
        return out;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        if (value instanceof Number n) return n.intValue();
        if (value instanceof String s) {
            // A numeric string is parsed here, whereas Bukkit's getInt returns the default for any
            // value that is not a Number; getLong and getDouble below differ in the same way.
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { return def; }
        }
        return def;
    }

    @Override public long getLong(String path) { return getLong(path, 0L); }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path);
        if (value instanceof Number n) return n.longValue();
        if (value instanceof String s) {
            try { return Long.parseLong(s.trim()); } catch (NumberFormatException ignored) { return def; }
        }
        return def;
    }

    @Override public double getDouble(String path) { return getDouble(path, 0.0); }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path);
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) { return def; }
        }
        return def;
    }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        if (value instanceof Boolean b) return b;
        // The strings "true" and "false", in any case, count as booleans here, whereas Bukkit
        // returns the default for anything but a Boolean.
        if (value instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
        return def;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                // Any non-null value other than a map or list is kept here, whereas Bukkit keeps
                // only strings and primitive wrappers such as numbers and booleans.
                if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
