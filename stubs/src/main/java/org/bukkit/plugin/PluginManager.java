// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.plugin;

import java.io.File;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Loads, enables and disables plug-ins, registers listeners and calls events. */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    boolean isPluginEnabled(Plugin plugin);
    Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException;
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void disablePlugins();
    /** Calls the event's listeners by priority, on this thread; a sync event off the main thread is refused. */
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    Permission getPermission(String name);
    void addPermission(Permission perm);
    void removePermission(String name);
}
