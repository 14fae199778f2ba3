// Stand-in for the NBT library type net.querz.nbt.io.NamedTag (no registry serves it).
package net.querz.nbt.io;

import net.querz.nbt.tag.Tag;

public record NamedTag(String name, Tag<?> tag) {
    public Tag<?> getTag() {
        return tag;
    }
}
