// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

/** An entity hung on a block face (item frame, painting). */
public interface Hanging extends Entity {
}
