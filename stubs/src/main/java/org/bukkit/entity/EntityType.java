// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

/** Entity kinds the stand-in can hold. */
public enum EntityType {
    PLAYER, TEXT_DISPLAY, ITEM_DISPLAY, BLOCK_DISPLAY, INTERACTION, ITEM, ARMOR_STAND, ITEM_FRAME, PAINTING,
    MINECART, ARROW, FISHING_BOBBER, ZOMBIE, SKELETON, CREEPER, COW, PIG, SHEEP, CHICKEN, VILLAGER, UNKNOWN
}
