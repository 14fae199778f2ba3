/*
 * Describes a dialog with a text body and one button per added action; pressing a button runs its
 * handler with the player who pressed it.
 */
package com.renlaza.speawaysdk.dialog;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** A body and a row of buttons, in the order they were added. */
public interface MultiActionDialog {

    MultiActionDialog body(String miniMessage);

    MultiActionDialog addAction(String label, Consumer<Player> handler);

    void show(Player player);
}
