/*
 * Describes a dialog that tells a player something: a text body and one button that closes it.
 */
package com.renlaza.speawaysdk.dialog;

import org.bukkit.entity.Player;

/** A message with a single closing button. */
public interface NoticeDialog {

    NoticeDialog body(String miniMessage);

    void show(Player player);
}
