/*
 * The actions an island's settings grant per role. World actions default to MEMBER; management
 * actions (INVITE through LEVEL) default to a higher role and can never be granted below MEMBER.
 */
package com.renlaza.speawaysdk.island.api;

import org.jetbrains.annotations.NotNull;

public enum IslandPermission {
    BREAK,
    PLACE,
    INTERACT,
    DOORS,
    CONTAINERS,
    REDSTONE,
    BUCKETS,
    ANIMALS,
    ENTITY_INTERACT,
    VEHICLES,
    ITEM_PICKUP,
    ITEM_DROP,
    ATTACK_MONSTERS,
    INVITE,
    KICK,
    BAN,
    COOP,
    SET_HOME,
    SETTINGS,
    UPGRADE,
    LEVEL;

    /** INVITE and every permission after it manage the island rather than act in its world. */
    public boolean isManagement() {
        return ordinal() >= INVITE.ordinal();
    }

    /** The role needed when the settings hold no override. */
    public @NotNull IslandRole defaultRole() {
        return switch (this) {
            case KICK, BAN, SETTINGS, UPGRADE -> IslandRole.CO_OWNER;
            default -> IslandRole.MEMBER;
        };
    }
}
