// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event;

/** Marker for classes with @EventHandler methods. */
public interface Listener {
}
