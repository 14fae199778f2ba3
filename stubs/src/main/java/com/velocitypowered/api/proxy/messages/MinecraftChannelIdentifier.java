// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier (equal by id).
package com.velocitypowered.api.proxy.messages;

import java.util.Objects;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    /** An identifier for {@code namespace:name}. */
    public static MinecraftChannelIdentifier from(String id) {
        // Unlike Velocity, which checks both parts of the id, this only looks for a colon after
        // the first character, so "a:" passes.
        if (id.indexOf(':') < 1) {
            throw new IllegalArgumentException("not a namespace:name channel: " + id);
        }
        return new MinecraftChannelIdentifier(id);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
