// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A block kind and its state properties (kept as given, sorted by name). */
public final class PaperBlockData implements BlockData {
    private static final java.util.EnumMap<Material, PaperBlockData> DEFAULTS = new java.util.EnumMap<>(Material.class);

    private final Material material;
    private final TreeMap<String, String> properties;

    private PaperBlockData(Material material, TreeMap<String, String> properties) {
        this.material = material;
        this.properties = properties;
    }

    /** The plain state of a block material. */
    public static synchronized PaperBlockData of(Material material) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException("Cannot get data for not block " + material);
        }
        return DEFAULTS.computeIfAbsent(material, m -> new PaperBlockData(m, new TreeMap<>()));
    }

    /** Parses "minecraft:oak_stairs[facing=north]" (namespace optional); IllegalArgumentException when not a known block. */
    public static PaperBlockData parse(String data) {
        if (data == null || data.isBlank()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        String s = data.trim();
        String name = s;
        TreeMap<String, String> props = new TreeMap<>();
        int open = s.indexOf('[');
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
            name = s.substring(0, open);
            String inner = s.substring(open + 1, s.length() - 1).trim();
            if (!inner.isEmpty()) {
                for (String pair : inner.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0 || eq == pair.length() - 1) throw new IllegalArgumentException("Could not parse data: " + data);
                    // Any property name and value is kept, unlike Paper, which rejects properties
                    // the block does not have and values they cannot take.
                    props.put(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT), pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        if (name.contains(":") && !name.startsWith("minecraft:")) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        String key = name.startsWith("minecraft:") ? name.substring(10) : name;
        if (!key.equals(key.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Could not parse data: " + data);
        Material material = Material.matchMaterial(key);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        return props.isEmpty() ? of(material) : new PaperBlockData(material, props);
    }

    public Map<String, String> properties() {
        return java.util.Collections.unmodifiableMap(properties);
    }

    @Override public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        // Writes only the properties given to parse, unlike Paper, which writes every state
        // property of the block with its defaults filled in, so a plain "minecraft:oak_stairs"
        // prints bare here.
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<String, String> e : properties.entrySet()) {
                if (!first) sb.append(',');
                sb.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /** Same material, and every property the other sets has the same value here. */
    @Override
    public boolean matches(BlockData data) {
        if (!(data instanceof PaperBlockData other) || other.material != material) return false;
        for (Map.Entry<String, String> e : other.properties.entrySet()) {
            if (!e.getValue().equals(properties.get(e.getKey()))) return false;
        }
        return true;
    }

    @Override
    public BlockData clone() {
        return new PaperBlockData(material, new TreeMap<>(properties));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaperBlockData d && d.material == material && d.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, properties);
    }

    @Override
    public String toString() {
        return "CraftBlockData{" + getAsString() + "}";
    }
}
