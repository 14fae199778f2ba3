// Stand-in for the NBT library type net.querz.nbt.tag.Tag (no registry serves it): a value read by NBTUtil.
package net.querz.nbt.tag;

public class Tag<T> {
    private final T value;

    public Tag(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
