// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Plug-in data: each value stored in its type's primitive form; get() checks the stored primitive type. */
public final class PaperDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value cannot be null");
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    @Override
    public synchronized boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(v), this);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v != null ? v : defaultValue;
    }

    @Override public synchronized Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    @Override public synchronized void remove(NamespacedKey key) { values.remove(key); }
    @Override public synchronized boolean isEmpty() { return values.isEmpty(); }
    @Override public PersistentDataAdapterContext getAdapterContext() { return this; }
    @Override public PersistentDataContainer newPersistentDataContainer() { return new PaperDataContainer(); }

    synchronized PaperDataContainer copy() {
        PaperDataContainer c = new PaperDataContainer();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object v = e.getValue();
            c.values.put(e.getKey(), v instanceof byte[] b ? b.clone() : v instanceof PaperDataContainer p ? p.copy() : v);
        }
        return c;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (!(o instanceof PaperDataContainer other)) return false;
        Map<NamespacedKey, Object> a = values;
        Map<NamespacedKey, Object> b;
        synchronized (other) {
            b = new LinkedHashMap<>(other.values);
        }
        if (!a.keySet().equals(b.keySet())) return false;
        for (NamespacedKey k : a.keySet()) {
            Object x = a.get(k), y = b.get(k);
            if (x instanceof byte[] bx && y instanceof byte[] by) {
                if (!Arrays.equals(bx, by)) return false;
            } else if (!x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized int hashCode() {
        // Hashes the keys alone, so containers with the same keys and different values share a
        // hash; Paper's container hashes its stored tags, values included.
        return values.keySet().hashCode();
    }
}
