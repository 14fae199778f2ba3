// Stand-in for the Velocity API type com.velocitypowered.api.proxy.ProxyServer (only the members the SDK calls).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Optional;

public interface ProxyServer {
    PluginManager getPluginManager();

    EventManager getEventManager();

    Scheduler getScheduler();

    ChannelRegistrar getChannelRegistrar();

    ConsoleCommandSource getConsoleCommandSource();

    Optional<RegisteredServer> getServer(String name);

    int getPlayerCount();

    ProxyVersion getVersion();
}
