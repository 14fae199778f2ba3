/*
 * Boots the plugin's shared services on a Bukkit-style server and exposes them through static
 * accessors. On enable, it records the running instance and builds the skin pipeline from
 * skins.yml. It then runs asset setup, opens the BungeeCord outgoing channel, and installs the
 * command filter and canvas handlers. Static calls go through requireInstance, so they work only
 * between a completed enable and the next disable. On disable, it shuts down the fetcher and disk
 * store and clears every field so that later calls fail.
 */
package com.renlaza.speawaysdk;

import com.renlaza.speawaysdk.assets.AssetBootstrap;
import com.renlaza.speawaysdk.bridge.BackendBridge;
import com.renlaza.speawaysdk.bridge.BuiltinCapabilities;
import com.renlaza.speawaysdk.canvas.CanvasClicks;
import com.renlaza.speawaysdk.canvas.CanvasHeads;
import com.renlaza.speawaysdk.command.impl.NamespacedCommandSendFilter;
import com.renlaza.speawaysdk.config.impl.ConfigLibManager;
import com.renlaza.speawaysdk.hologram.HologramPlatform;
import com.renlaza.speawaysdk.hologram.api.HologramRegistry;
import com.renlaza.speawaysdk.skin.MojangSkinFetcher;
import com.renlaza.speawaysdk.skin.PlayerHeadService;
import com.renlaza.speawaysdk.skin.PlayerProfileResolver;
import com.renlaza.speawaysdk.skin.SessionProfileCaptureListener;
import com.renlaza.speawaysdk.skin.SkinTextureCache;
import com.renlaza.speawaysdk.skin.SkinTextureResolver;
import com.renlaza.speawaysdk.skin.SkinsRestorerProbeListener;
import com.renlaza.speawaysdk.skin.config.SkinConfig;
import com.renlaza.speawaysdk.skin.source.PaperProfileSkinSource;
import com.renlaza.speawaysdk.skin.source.SkinsRestorerSkinSource;
import com.renlaza.speawaysdk.skin.store.SkinDiskStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bukkit.plugin.java.JavaPlugin;

public final class RenlazaSDK extends JavaPlugin {

   /**
    * Set in onEnable and cleared in onDisable; every static accessor reaches the services through
    * it.
    */
   private static RenlazaSDK instance;
   private SkinConfig skinConfig;
   private SkinDiskStore skinDiskStore;
   private MojangSkinFetcher mojangSkinFetcher;
   private SkinsRestorerSkinSource skinsRestorerSource;
   private SkinTextureResolver skinTextureResolver;
   private SkinTextureCache skinTextureCache;
   private PlayerProfileResolver playerProfileResolver;
   /**
    * Assigned last in bootstrapSkinPlatform, so requireInstance uses it as the sign that the skin
    * platform finished building.
    */
   private PlayerHeadService playerHeadService;
   private BackendBridge bridge;
    /**
     * The same name must be used for registering in onEnable and unregistering in onDisable.
     */
    private static final String BUNGEE_CORD_CHANNEL = "BungeeCord";

   @Override
   public void onEnable() {
      // The instance is stored first, yet accessors still throw until bootstrapSkinPlatform
      // assigns playerHeadService.
      instance = this;

      // region agent log
      try {
         // Each locale class is probed by name, and any Throwable just leaves its flag false, so a
         // missing or broken class never stops enabling.
         boolean applicatorPresent = false;
         boolean bootstrapPresent = false;
         try {
            Class.forName("com.renlaza.speawaysdk.locale.PluginLocaleApplicator");
            applicatorPresent = true;
         } catch (Throwable ignored) {
            // class not on the classpath
         }
         try {
            Class.forName("com.renlaza.speawaysdk.locale.PluginLocaleBootstrap");
            bootstrapPresent = true;
         } catch (Throwable ignored) {
            // class not on the classpath
         }
         long agentLogTs = System.currentTimeMillis();
         String agentLogLine = "{\"sessionId\":\"139e6b\",\"runId\":\"pre-fix\",\"hypothesisId\":\"B\",\"location\":\"RenlazaSDK.java:onEnable\",\"message\":\"locale classpath probe\",\"data\":{"
               + "\"applicatorPresent\":" + applicatorPresent
               + ",\"bootstrapPresent\":" + bootstrapPresent
               + ",\"sdkVersion\":\"" + getPluginMeta().getVersion()
               + "\",\"sdkJar\":\"" + String.valueOf(getFile()).replace("\\", "/") + "\"},"
               + "\"timestamp\":" + agentLogTs + "}\n";
         // Appends one JSON line per enable and creates the file if it is absent; the outer catch
         // swallows any failure so startup continues.
         Files.writeString(
               Path.of("c:/Users/devuser/OneDrive/Masaüstü/RenlazaSDK/RenlazaSDK/debug-139e6b.log"),
               agentLogLine,
               StandardOpenOption.CREATE,
               StandardOpenOption.APPEND);
      } catch (Throwable debugLogIgnored) {
         // diagnostics failures are ignored
      }
      // endregion
      bootstrapSkinPlatform();
      // Runs after the skin platform is built, so a failure while loading skins.yml or building
      // skin objects stops enabling before assets are touched.
      AssetBootstrap.run(this, null, false, true);
      getServer().getMessenger().registerOutgoingPluginChannel(this, BUNGEE_CORD_CHANNEL);

      // This plugin is passed as owner, so the listener is tied to this plugin's lifecycle.
      this.getServer().getPluginManager().registerEvents(new NamespacedCommandSendFilter(this), this);

      // Canvas hooks are installed last; CanvasHeads is flushed first on disable.
      CanvasClicks.install(this);
      CanvasHeads.install(this, this.skinConfig.mojang().texturesBaseUrl());
      bridge = new BackendBridge(this, getDataFolder().toPath().resolve("bridge-state.json"), getPluginMeta().getVersion());
      bridge.start();
      BuiltinCapabilities.install(this, bridge);
      getLogger().info("RenlazaSDK v" + getPluginMeta().getVersion() + " loaded.");
   }

   @Override
   public void onDisable() {
      CanvasHeads.flush();
      getServer().getMessenger().unregisterOutgoingPluginChannel(this, BUNGEE_CORD_CHANNEL);
      HologramPlatform.shutdown();
      // Null checks cover an enable that threw before these objects were created.
      if (mojangSkinFetcher != null) {
         mojangSkinFetcher.shutdown();
      }
      if (skinDiskStore != null) {
         skinDiskStore.shutdown();
      }
      if (bridge != null) {
         bridge.shutdown();
      }
      // Clearing instance and playerHeadService makes requireInstance throw for any static call
      // made after disable.
      instance = null;
      skinConfig = null;
      skinDiskStore = null;
      mojangSkinFetcher = null;
      skinsRestorerSource = null;
      skinTextureResolver = null;
      skinTextureCache = null;
      playerProfileResolver = null;
      playerHeadService = null;
      bridge = null;
      getLogger().fine("RenlazaSDK disabled.");
   }

   /**
    * The registry comes from HologramPlatform rather than a field; requireInstance only gates the
    * call on the plugin being enabled.
    */
   public static HologramRegistry holograms() {
      requireInstance();
      return HologramPlatform.registry();
   }

   public static PlayerHeadService playerHeads() {
      return requireInstance().playerHeadService;
   }

   public static MojangSkinFetcher mojangSkins() {
      return requireInstance().mojangSkinFetcher;
   }

   public static SkinTextureCache skinCache() {
      return requireInstance().skinTextureCache;
   }

   /**
    * Returns the same resolver instance that PlayerHeadService was built with.
    */
   @Deprecated
   public static PlayerProfileResolver playerProfiles() {
      return requireInstance().playerProfileResolver;
   }

   private void bootstrapSkinPlatform() {
      // skinConfig is read by every object built below, so it must be loaded before any of them.
      ConfigLibManager<SkinConfig> manager = new ConfigLibManager<>(SkinConfig.class,
            this.getDataFolder().toPath().resolve("skins.yml"));
      this.skinConfig = manager.load();
      this.skinDiskStore = new SkinDiskStore(this.getDataFolder().toPath(), this.skinConfig.diskCache());
      // The wait limit comes from the mojang section of skins.yml.
      this.mojangSkinFetcher = new MojangSkinFetcher("renlaza-sdk", this.skinConfig.mojang().maxWaitSeconds(),
            this.skinConfig.mojang());
      this.skinsRestorerSource = new SkinsRestorerSkinSource(this, this.skinConfig.skinsRestorer());
      // One resolver combines the disk store, the SkinsRestorer source, a new Paper profile source
      // and the Mojang fetcher; the cache, profile resolver and head service below all share it.
      this.skinTextureResolver = new SkinTextureResolver(
         this.skinConfig,
         this.skinDiskStore,
         this.skinsRestorerSource,
         new PaperProfileSkinSource(),
         this.mojangSkinFetcher
      );
      this.skinTextureCache = new SkinTextureCache(this.skinTextureResolver);
      this.playerProfileResolver = new PlayerProfileResolver(this.skinTextureResolver);
      this.playerHeadService = new PlayerHeadService(this.playerProfileResolver, this.skinTextureResolver);
      // All skin objects are built even when skins are disabled, so accessors still return them;
      // only the listeners are skipped. Session capture needs both enabled and joinWarmup to be
      // true.
      if (this.skinConfig.enabled()) {
         this.getServer()
            .getPluginManager()
            .registerEvents(new SkinsRestorerProbeListener(this.skinsRestorerSource), this);
         if (this.skinConfig.joinWarmup()) {
            this.getServer()
               .getPluginManager()
               .registerEvents(new SessionProfileCaptureListener(this, this.skinTextureResolver), this);
         }
      }
      // The SkinsRestorer status is read once at this point, after construction.
      this.getLogger()
         .fine(
            "Skin platform ready (disk="
               + this.skinConfig.diskCache().enabled()
               + ", session-capture="
               + (this.skinConfig.enabled() && this.skinConfig.joinWarmup())
               + ", skinsrestorer="
               + this.skinsRestorerSource.isAvailable()
               + ")."
         );
   }

   private static RenlazaSDK requireInstance() {
      // If enable threw inside bootstrapSkinPlatform, instance is set but playerHeadService is
      // null, so callers get this exception instead of a null service.
      if (instance == null || instance.playerHeadService == null) {
         throw new IllegalStateException("RenlazaSDK is not enabled");
      }
      return instance;
   }
}
