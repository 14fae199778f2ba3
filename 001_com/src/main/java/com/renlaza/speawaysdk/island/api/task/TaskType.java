/*
 * What advances a task: a block broken or placed, an entity killed, an item crafted or fished,
 * items handed in, the island level, or the consumer's own increments.
 */
package com.renlaza.speawaysdk.island.api.task;

public enum TaskType {
    BREAK_BLOCK,
    PLACE_BLOCK,
    KILL_ENTITY,
    CRAFT_ITEM,
    FISH,
    SUBMIT_ITEMS,
    ISLAND_LEVEL,
    CUSTOM
}
