// Stand-in for the NBT library type net.querz.nbt.tag.NumberTag (no registry serves it).
package net.querz.nbt.tag;

public class NumberTag<T extends Number> extends Tag<T> {
    public NumberTag(T value) {
        super(value);
    }

    public int asInt() {
        return getValue().intValue();
    }
}
