/*
 * A set of hotbar bindings, supplied by the plug-in: all bindings, the binding of one slot (null
 * when the slot is unbound), and whether a slot is available to a player.
 */
package com.renlaza.speawaysdk.hotbar;

import org.bukkit.entity.Player;

public interface HotbarProfile {

    Iterable<HotbarBinding> bindings();

    HotbarBinding bindingAt(int slot);

    boolean isSlotAvailable(Player player, int slot);
}
