// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.inventory;

/** Spread evenly (left) or one each (right). */
public enum DragType { SINGLE, EVEN }
