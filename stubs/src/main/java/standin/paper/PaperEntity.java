// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An entity in a stand-in world, and the kinds World.spawn can make. */
public class PaperEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final PaperServer server;
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    protected volatile Location location;
    private volatile boolean dead;
    private boolean persistent = true;
    private float fallDistance;
    private boolean visibleByDefault = true;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final PaperDataContainer data = new PaperDataContainer();

    PaperEntity(PaperServer server, Location location, EntityType type, UUID uuid) {
        this.server = server;
        this.location = location.clone();
        this.type = type;
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
    }

    /** The stand-in kinds World.spawn can make. */
    static Entity create(PaperServer server, Location at, Class<? extends Entity> type) {
        // Takes the first kind that is a subtype of the class asked for. Entity.class yields a
        // text display, LivingEntity.class an armour stand and Monster.class a zombie. A specific
        // interface such as Zombie.class fits none of these kinds and throws, whereas Paper spawns
        // the entity of the class named.
        if (type.isAssignableFrom(PaperTextDisplay.class)) return new PaperTextDisplay(server, at);
        if (type.isAssignableFrom(PaperArmorStand.class)) return new PaperArmorStand(server, at);
        if (type.isAssignableFrom(PaperMonster.class)) return new PaperMonster(server, at);
        if (type.isAssignableFrom(PaperAnimal.class)) return new PaperAnimal(server, at);
        if (type.isAssignableFrom(PaperVehicle.class)) return new PaperVehicle(server, at);
        if (type.isAssignableFrom(PaperItemFrame.class)) return new PaperItemFrame(server, at);
        if (type.isAssignableFrom(PaperProjectile.class)) return new PaperProjectile(server, at);
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Server getServer() { return server; }
    /**
     * Gives the lower-case type name, such as zombie for ZOMBIE. Paper's getName gives the
     * entity's display name, such as Zombie, or its custom name when one is set.
     */
    @Override public String getName() { return type.name().toLowerCase(java.util.Locale.ROOT); }

    void moveTo(Location to) {
        Location from = location;
        Location target = to.clone();
        if (target.getWorld() == null) target.setWorld(from.getWorld());
        if (from.getWorld() != target.getWorld()) {
            ((PaperWorld) from.getWorld()).removeEntity(this);
            ((PaperWorld) target.getWorld()).addEntity(this);
        }
        location = target;
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        // Ignores the cause and checks only whether the entity has been removed. Paper also
        // returns false for an entity that has passengers or is riding another, unless teleport
        // flags allow it.
        if (dead) return false;
        moveTo(location);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return teleportAsync(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Completes on the main thread with the teleport's result. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(teleport(location, cause));
        }
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        server.post(() -> future.complete(teleport(location, cause)));
        return future;
    }

    @Override
    public void remove() {
        dead = true;
        ((PaperWorld) location.getWorld()).removeEntity(this);
    }

    @Override public boolean isValid() { return !dead; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setFallDistance(float distance) { this.fallDistance = distance; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    /**
     * Has no limit on the number of tags. Paper returns false and adds nothing once an entity
     * already holds 1024 tags.
     */
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity e && e.getUniqueId().equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + type + "}";
    }

    /** A living entity: health, effects, killer. */
    public static class PaperLiving extends PaperEntity implements LivingEntity {
        /**
         * Every living kind starts at 20 health whatever its type, so a cow has 20 here where
         * Paper gives it 10.
         */
        private double health = 20;
        private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        private Player killer;

        PaperLiving(PaperServer server, Location location, EntityType type, UUID uuid) {
            super(server, location, type, uuid);
        }

        @Override public double getHealth() { return health; }
        /**
         * Stores any value with no range check, and setting 0 does not kill the entity. Paper
         * throws IllegalArgumentException below 0 or above the maximum health, and 0 kills.
         */
        @Override public void setHealth(double health) { this.health = health; }
        @Override public Player getKiller() { return killer; }
        /** Sets who killed it (stand-in). */
        public void setKiller(Player killer) { this.killer = killer; }

        @Override
        public synchronized boolean addPotionEffect(PotionEffect effect) {
            effects.put(effect.getType(), effect);
            return true;
        }

        @Override public synchronized void removePotionEffect(PotionEffectType type) { effects.remove(type); }
        @Override public synchronized Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
        @Override public synchronized boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
        @Override public synchronized PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    }

    /** A text display. */
    public static final class PaperTextDisplay extends PaperEntity implements TextDisplay {
        private Component text = Component.empty();
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
        private Billboard billboard = Billboard.FIXED;
        private float viewRange = 1.0f;
        private int lineWidth = 200;
        private Color background;
        private boolean shadowed;
        private boolean seeThrough;
        private boolean defaultBackground;
        private TextAlignment alignment = TextAlignment.CENTER;

        PaperTextDisplay(PaperServer server, Location location) {
            super(server, location, EntityType.TEXT_DISPLAY, null);
        }

        @Override public Component text() { return text; }
        @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
        @Override public Transformation getTransformation() { return transformation; }
        @Override public void setTransformation(Transformation t) { this.transformation = t; }
        @Override public Billboard getBillboard() { return billboard; }
        @Override public void setBillboard(Billboard b) { this.billboard = b; }
        @Override public float getViewRange() { return viewRange; }
        @Override public void setViewRange(float range) { this.viewRange = range; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }
        @Override public Color getBackgroundColor() { return background; }
        @Override public void setBackgroundColor(Color color) { this.background = color; }
        @Override public boolean isShadowed() { return shadowed; }
        @Override public void setShadowed(boolean shadow) { this.shadowed = shadow; }
        @Override public boolean isSeeThrough() { return seeThrough; }
        @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
        @Override public boolean isDefaultBackground() { return defaultBackground; }
        @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
        @Override public TextAlignment getAlignment() { return alignment; }
        @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    }

    /** A dropped item. */
    public static final class PaperItem extends PaperEntity implements Item {
        private ItemStack stack;

        PaperItem(PaperServer server, Location location, ItemStack stack) {
            super(server, location, EntityType.ITEM, null);
            this.stack = stack.clone();
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }

    /** An armour stand. */
    public static final class PaperArmorStand extends PaperLiving implements ArmorStand {
        PaperArmorStand(PaperServer server, Location location) {
            super(server, location, EntityType.ARMOR_STAND, null);
        }
    }

    /** A hostile mob (a zombie). */
    public static final class PaperMonster extends PaperLiving implements Monster {
        PaperMonster(PaperServer server, Location location) {
            super(server, location, EntityType.ZOMBIE, null);
        }
    }

    /** A passive animal (a cow). */
    public static final class PaperAnimal extends PaperLiving implements Animals {
        PaperAnimal(PaperServer server, Location location) {
            super(server, location, EntityType.COW, null);
        }
    }

    /** A minecart. */
    public static final class PaperVehicle extends PaperEntity implements Vehicle {
        PaperVehicle(PaperServer server, Location location) {
            super(server, location, EntityType.MINECART, null);
        }
    }

    /** An item frame. */
    public static final class PaperItemFrame extends PaperEntity implements ItemFrame {
        private ItemStack item;

        PaperItemFrame(PaperServer server, Location location) {
            super(server, location, EntityType.ITEM_FRAME, null);
        }

        @Override public ItemStack getItem() { return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item.clone(); }
        @Override public void setItem(ItemStack item) { this.item = item == null ? null : item.clone(); }
    }

    /** An arrow. */
    public static final class PaperProjectile extends PaperEntity implements Projectile {
        private ProjectileSource shooter;

        PaperProjectile(PaperServer server, Location location) {
            super(server, location, EntityType.ARROW, null);
        }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { this.shooter = source; }
    }

}
