/*
 * Registers a sky game mode and a size upgrade with the island engine when enabled, and records
 * what the engine reports back so tests can check it. onEnable first attaches one executor per
 * island event type, which appends each event to events and cancels pre-create events while
 * cancelCreate is set, then registers sky and SIZE. The mode's templates build a two-block island
 * and fail on request through failBuild, while its lifecycle hooks append short lines to hooks.
 * Tests write the flags and read the lists on their own thread while the server thread does the
 * opposite.
 */
package com.renlaza.speawaysdk.island;

import com.renlaza.speawaysdk.island.api.GameModeOptions;
import com.renlaza.speawaysdk.island.api.GameModeProvider;
import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandSettings;
import com.renlaza.speawaysdk.island.api.IslandTemplate;
import com.renlaza.speawaysdk.island.api.WorldSpec;
import com.renlaza.speawaysdk.island.api.event.*;
import com.renlaza.speawaysdk.island.api.upgrade.UpgradeDefinition;
import com.renlaza.speawaysdk.island.api.upgrade.UpgradeEffect;
import com.renlaza.speawaysdk.island.internal.IslandEngine;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/** The consumer plug-in of the island tests: registers the game mode "sky" and the upgrade "size", records island events and hooks. */
public final class IslandConsumer extends JavaPlugin implements Listener {
    /**
     * Holds every island event in arrival order; the executors append from the server thread while
     * tests read it, which the copy-on-write list allows without locking.
     */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<String> hooks = new CopyOnWriteArrayList<>();
    /**
     * Set by tests and read by the event executor and by Template.build on the server thread;
     * volatile makes each new value visible there.
     */
    public volatile boolean cancelCreate, failBuild;

    /**
     * Each template keeps the plug-in so build reads failBuild at build time, not when the
     * template was created.
     */
    record Template(String id, String permission, IslandConsumer c) implements IslandTemplate {
        @Override public Vector homeOffset() { return new Vector(0, 1, 0); }
        /**
         * Places grass under the origin and stone one block east of it before choosing the result,
         * so a failed build still leaves both blocks behind for the engine to clear. With the
         * first island's grass seen at y 63, the origin block is at y 64, and homeOffset (0, 1, 0)
         * puts the owner at y 65.
         */
        @Override public CompletableFuture<Void> build(Location o) {
            World w = o.getWorld();
            w.getBlockAt(o.getBlockX(), o.getBlockY() - 1, o.getBlockZ()).setType(Material.GRASS_BLOCK);
            w.getBlockAt(o.getBlockX() + 1, o.getBlockY() - 1, o.getBlockZ()).setType(Material.STONE);
            return c.failBuild ? CompletableFuture.failedFuture(new IllegalStateException("boom")) : CompletableFuture.completedFuture(null);
        }
        @Override public ItemStack icon() { return new ItemStack(Material.GRASS_BLOCK); }
        @Override public Component displayName() { return Component.text(id); }
        @Override public List<Component> description() { return List.of(); }
    }

    public final GameModeProvider sky = new GameModeProvider() {
        @Override public String id() { return "sky"; }
        @Override public List<IslandTemplate> templates() {
            // A new list of two templates on each call; vip names the permission test.vip, and
            // players lacking it are refused that template.
            return List.of(new Template("basic", "", IslandConsumer.this), new Template("vip", "test.vip", IslandConsumer.this));
        }
        // Tests look this world up by the name sky_world.
        @Override public WorldSpec worldSpec() { return new WorldSpec("sky_world", World.Environment.NORMAL, null, w -> { }); }
        @Override public IslandSettings defaultSettings() { return IslandSettings.defaults(); }
        @Override public ItemStack icon() { return new ItemStack(Material.GRASS_BLOCK); }
        @Override public Component displayName() { return Component.text("Sky"); }
        // Tests rely on these values: a protection radius of 16 that upgrades may raise to at most
        // 24, two members, one coop slot and islands 64 blocks apart along x.
        @Override public GameModeOptions options() { return new GameModeOptions(16, 24, 2, 1, 64, 64, 100); }
        // Only diamond blocks score, at 100 points each, so one placed diamond block gives an
        // island 100 points.
        @Override public Map<Material, Integer> blockValues() { return Map.of(Material.DIAMOND_BLOCK, 100); }
        @Override public void onIslandCreated(Island island, Location origin) { hooks.add("created " + island.name()); }
        @Override public void onIslandDeleted(UUID islandId) { hooks.add("deleted"); }
        @Override public void onIslandReset(Island island, Location origin) { hooks.add("reset " + island.name()); }
    };

    public static final UpgradeDefinition SIZE = new UpgradeDefinition() {
        @Override public String id() { return "size"; }
        @Override public String gameModeId() { return "sky"; }
        @Override public UpgradeEffect effect() { return UpgradeEffect.PROTECTION_RADIUS; }
        @Override public int maxLevel() { return 3; }
        // Radius for a level: level 1 gives 16 + 4 = 20 and level 3 gives 28, which the tests see
        // capped at 24.
        @Override public IntUnaryOperator value() { return level -> 16 + 4 * level; }
        // The menu shows 100 as the next price at level 0 and 200 after one upgrade, so the price
        // is asked for the level being bought.
        @Override public IntToDoubleFunction price() { return level -> 100.0 * level; }
        @Override public ItemStack icon() { return new ItemStack(Material.BEACON); }
        @Override public Component displayName() { return Component.text("Size"); }
        @Override public List<Component> description() { return List.of(); }
    };

    @Override
    public void onEnable() {
        // One executor per event type, all thirteen sharing the lambda below; they are attached
        // before sky is registered.
        for (Class<? extends Event> type : List.of(IslandPreCreateEvent.class, IslandCreateEvent.class, IslandDeleteEvent.class,
                IslandResetEvent.class, IslandLevelCalculatedEvent.class, IslandTaskCompleteEvent.class, IslandEnterEvent.class,
                IslandExitEvent.class, IslandMemberJoinNetworkEvent.class, IslandMemberLeaveNetworkEvent.class,
                IslandRoleChangeNetworkEvent.class, IslandInviteNetworkEvent.class, IslandDeleteNetworkEvent.class)) {
            getServer().getPluginManager().registerEvent(type, this, EventPriority.NORMAL, (l, e) -> {
                // Cancelling happens before recording, so a cancelled pre-create event is still
                // kept in events.
                if (e instanceof IslandPreCreateEvent pre && cancelCreate) pre.setCancelled(true);
                events.add(e);
            }, this);
        }
        IslandEngine.api().registerGameMode(sky);
        IslandEngine.api().registerUpgrade(SIZE);
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> List<T> events(Class<T> type) {
        // Returns a snapshot of recorded events of the given type, in order; the unchecked cast
        // holds because every kept element passed type.isInstance.
        return (List<T>) events.stream().filter(type::isInstance).toList();
    }
}
