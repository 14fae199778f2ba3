/*
 * The life stage of an arena instance: PROVISIONING while its slot is held and its blocks are
 * being placed, ACTIVE once the paste has finished.
 */
package com.renlaza.speawaysdk.arena.model;

public enum ArenaState {
    PROVISIONING,
    ACTIVE
}
