/*
 * Which clicks fire a hotbar binding: right clicks, left clicks, or either (on air or a block).
 */
package com.renlaza.speawaysdk.hotbar;

public enum HotbarActionType {
    RIGHT_CLICK,
    LEFT_CLICK,
    ANY_CLICK
}
