/*
 * The provider a CustomItemRegistry answers with: Nexo, ItemsAdder, both, or none.
 */
package com.renlaza.speawaysdk.item;

/**
 * Source of custom items.
 */
public enum CustomItemProvider {
    NEXO,
    ITEMS_ADDER,
    MULTI,
    NONE
}
