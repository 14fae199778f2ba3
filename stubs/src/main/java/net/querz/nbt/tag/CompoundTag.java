// Stand-in for the NBT library type net.querz.nbt.tag.CompoundTag (no registry serves it).
package net.querz.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag extends Tag<Map<String, Tag<?>>> {
    public CompoundTag() {
        super(new LinkedHashMap<>());
    }

    public Set<Map.Entry<String, Tag<?>>> entrySet() {
        return getValue().entrySet();
    }

    public int size() {
        return getValue().size();
    }

    /**
     * A key that holds another tag type gives null here, unlike the real library, whose typed
     * getters cast and throw ClassCastException.
     */
    public CompoundTag getCompoundTag(String key) {
        return getValue().get(key) instanceof CompoundTag c ? c : null;
    }

    public NumberTag<?> getNumberTag(String key) {
        return getValue().get(key) instanceof NumberTag<?> n ? n : null;
    }

    public byte[] getByteArray(String key) {
        return getValue().get(key) != null && getValue().get(key).getValue() instanceof byte[] b ? b : new byte[0];
    }
}
