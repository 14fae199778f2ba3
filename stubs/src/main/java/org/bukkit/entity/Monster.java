// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster extends LivingEntity {
}
