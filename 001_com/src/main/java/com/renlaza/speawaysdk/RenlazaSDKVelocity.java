/*
 * Velocity proxy entry point whose constructor receives the server, logger and data directory by
 * injection and hands them to VelocityPluginBase. It starts the proxy half of the bridge and reports
 * startup with its build version, and on shutdown stops the bridge and logs it.
 */
package com.renlaza.speawaysdk;

import com.google.inject.Inject;
import com.renlaza.speawaysdk.velocity.bridge.ProxyBridge;
import com.renlaza.speawaysdk.velocity.core.VelocityPluginBase;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Logger;

@Plugin(
   id = "speawaysdk",
   name = "RenlazaSDK",
   version = "${version}",
   description = "Core framework library for Acme plugins (Velocity)",
   authors = {"Acme"}
)
public final class RenlazaSDKVelocity extends VelocityPluginBase {

   private ProxyBridge bridge;

   @Inject
   public RenlazaSDKVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
      super(server, logger, dataDirectory);
   }

   @Override
   protected void onProxyInitialize() {
      // The plugin looks up its own container to read the version declared in its description.
      Optional<PluginContainer> container = this.getServer().getPluginManager().fromInstance(this);
      // A missing container or version becomes an empty string, which logs "Ready."; a version
      // such as 1.2 logs "Ready (v1.2).".
      String buildVersion = container.flatMap(plugin -> plugin.getDescription().getVersion()).orElse("");
      // start() opens the channel and publishes the instance that SdkCapabilities finds.
      bridge = new ProxyBridge(getServer(), this, getLogger());
      bridge.start();
      this.getLogger().info("Ready" + (buildVersion.isEmpty() ? "." : " (v" + buildVersion + ")."));
   }

   @Override
   protected void onProxyShutdown() {
      if (bridge != null) bridge.shutdown();
      // Logged at fine level, so it appears only when that level is enabled.
      this.getLogger().fine("Disabled.");
   }
}
