// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

/** A rideable entity (minecart, boat). */
public interface Vehicle extends Entity {
}
