// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An event about an entity. */
public abstract class EntityEvent extends Event {

    protected EntityEvent(Entity what) {
        super();
        this.entity = what;
    }

    protected Entity entity;

    public Entity getEntity() { return entity; }
    public EntityType getEntityType() { return entity.getType(); }
}
