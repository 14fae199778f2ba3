// PlaceholderAPI stand-in (not the real plug-in): the main class of a plug-in named PlaceholderAPI; the work is in PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
}
