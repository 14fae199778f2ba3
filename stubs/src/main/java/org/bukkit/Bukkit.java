// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Sets the running server; a stand-in server clears it again (null) when it shuts down. */
    public static void setServer(Server newServer) {
        // Unlike Bukkit, which refuses any second call, this stub lets null clear the server and
        // lets the same server be set again; it also logs nothing on set.
        if (newServer != null && server != null && server != newServer) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        server = newServer;
    }

    private static Server s() {
        Server current = server;
        // With no server, every static call routed through here throws IllegalStateException,
        // where Bukkit's would fail with a NullPointerException.
        if (current == null) {
            throw new IllegalStateException("No server is running");
        }
        return current;
    }

    public static String getName() { return s().getName(); }
    public static String getVersion() { return s().getVersion(); }
    public static String getBukkitVersion() { return s().getBukkitVersion(); }
    public static Collection<? extends Player> getOnlinePlayers() { return s().getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return s().getPlayer(id); }
    public static Player getPlayer(String name) { return s().getPlayer(name); }
    public static Player getPlayerExact(String name) { return s().getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return s().getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return s().getOfflinePlayerIfCached(name); }
    public static PluginManager getPluginManager() { return s().getPluginManager(); }
    public static BukkitScheduler getScheduler() { return s().getScheduler(); }
    public static World getWorld(String name) { return s().getWorld(name); }
    public static World getWorld(UUID id) { return s().getWorld(id); }
    public static List<World> getWorlds() { return s().getWorlds(); }
    public static World createWorld(WorldCreator creator) { return s().createWorld(creator); }
    /**
     * Gives false when no server is set, instead of failing as Bukkit does.
     */
    public static boolean isPrimaryThread() { Server current = server; return current != null && current.isPrimaryThread(); }
    public static ConsoleCommandSender getConsoleSender() { return s().getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return s().dispatchCommand(sender, commandLine); }
    public static CommandMap getCommandMap() { return s().getCommandMap(); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return s().createInventory(owner, size, title); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return s().createInventory(owner, size, title); }
    public static Inventory createInventory(InventoryHolder owner, InventoryType type, String title) { return s().createInventory(owner, type, title); }
    public static BlockData createBlockData(String data) { return s().createBlockData(data); }
    public static BlockData createBlockData(Material material) { return s().createBlockData(material); }
    public static CommandSender createCommandSender(Consumer<? super Component> feedback) { return s().createCommandSender(feedback); }
    public static ItemFactory getItemFactory() { return s().getItemFactory(); }
}
