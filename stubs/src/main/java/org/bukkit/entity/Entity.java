// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;

/** Something in a world: a player, a display, a dropped item... */
public interface Entity extends PersistentDataHolder, net.kyori.adventure.audience.Audience {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    Server getServer();
    String getName();
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    CompletableFuture<Boolean> teleportAsync(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
    void remove();
    boolean isValid();
    boolean isDead();
    boolean isPersistent();
    void setPersistent(boolean persistent);
    void setFallDistance(float distance);
    float getFallDistance();
    /** Whether players see it unless hidden from them (false: only players it was shown to). */
    boolean isVisibleByDefault();
    void setVisibleByDefault(boolean visible);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
}
