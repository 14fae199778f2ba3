// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;
import net.kyori.adventure.audience.Audience;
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
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: Bukkit's static methods hand on to it. */
public interface Server extends Audience {
    String getName();
    String getVersion();
    String getBukkitVersion();
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    World getWorld(String name);
    World getWorld(UUID id);
    List<World> getWorlds();
    World createWorld(WorldCreator creator);
    boolean isPrimaryThread();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    CommandMap getCommandMap();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);
    BlockData createBlockData(String data);
    BlockData createBlockData(Material material);
    CommandSender createCommandSender(Consumer<? super Component> feedback);
    ItemFactory getItemFactory();
    File getWorldContainer();
    File getPluginsFolder();
    int getPort();
    String getMotd();
    int getMaxPlayers();
}
