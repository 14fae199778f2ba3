// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

/** namespace:key, both limited to Minecraft's resource-location characters. */
public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
        if (toString().length() > 255) {
            throw new IllegalArgumentException("NamespacedKey must be less than 256 characters");
        }
    }

    /** The plug-in's name, lower-cased, is the namespace. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft); null when either part is not valid. */
    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        // Null or empty input gives null in this stub; Bukkit throws IllegalArgumentException.
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", 3);
        if (parts.length > 2) {
            return null;
        }
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (!KEY.matcher(key).matches()) {
            return null;
        }
        if (parts.length == 1) {
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        }
        String namespace = parts[0];
        if (namespace.isEmpty()) {
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        }
        if (!NAMESPACE.matcher(namespace).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public static NamespacedKey fromString(String key) {
        return fromString(key, null);
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Key other)) return false;
        return namespace.equals(other.namespace()) && key.equals(other.value());
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
