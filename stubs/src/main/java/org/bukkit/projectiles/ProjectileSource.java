// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.projectiles;

/** What shot a projectile. */
public interface ProjectileSource {
}
