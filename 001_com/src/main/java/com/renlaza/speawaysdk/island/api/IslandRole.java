/*
 * The roles a player can hold on an island, from the least to the most trusted. Their declaration
 * order is their rank: atLeast and the member checks compare ordinals.
 */
package com.renlaza.speawaysdk.island.api;

import org.jetbrains.annotations.NotNull;

public enum IslandRole {
    VISITOR,
    COOP,
    MEMBER,
    CO_OWNER,
    OWNER;

    public boolean atLeast(@NotNull IslandRole other) {
        return ordinal() >= other.ordinal();
    }

    /** MEMBER and above belong to the island; VISITOR and COOP do not. */
    public boolean isMember() {
        return atLeast(MEMBER);
    }
}
