// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Set;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender, PluginMessageRecipient {
    @Override
    String getName();
    Locale locale();
    String getLocale();
    boolean performCommand(String command);
    void updateCommands();
    void updateInventory();
    com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile();
    /** Deprecated Paper overload: url and hash. */
    @Deprecated
    void setResourcePack(String url, String hash);
    void setResourcePack(String url, byte[] hash, net.kyori.adventure.text.Component prompt, boolean force);
    void kick(net.kyori.adventure.text.Component message);
    void kick();
    Set<String> getListeningPluginChannels();
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    InetSocketAddress getAddress();
    boolean isFlying();
    void setFlying(boolean value);
    void setAllowFlight(boolean flight);
    boolean getAllowFlight();
    io.papermc.paper.connection.PlayerGameConnection getConnection();
    /** Public, found by reflection: closes the open dialog. */
    @Override
    void closeDialog();
}
