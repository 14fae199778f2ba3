/*
 * Routes custom click events whose identifier is speawaysdk:cv/<canvasId>/<actionIndex> to the
 * actions of the canvas most recently shown to that player. shown records a per-player snapshot,
 * onClick checks a click against it and runs the chosen action, and forget or a quit drops it.
 * install must run first so the listener is registered and actions can be moved to the main
 * thread.
 */
package com.renlaza.speawaysdk.canvas;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CanvasClicks implements Listener {
   static final String PREFIX = "cv/";
   /**
    * Keeps one entry per player, so showing a new canvas replaces the old one and clicks carrying
    * an earlier canvas id stop matching.
    */
   private static final Map<UUID, Shown> SHOWN = new ConcurrentHashMap<>();
   static final Map<UUID, Long> CLICKED = new ConcurrentHashMap<>();
   private static volatile Plugin owner;
   static final String NAMESPACE = "speawaysdk";

   private CanvasClicks() {
   }

   public static void install(@NotNull Plugin owner) {
      CanvasClicks.owner = owner;
      Bukkit.getPluginManager().registerEvents(new CanvasClicks(), owner);
   }

   @Nullable
   static Plugin owner() {
      return owner;
   }

   static void shown(@NotNull Player player, @NotNull Canvas canvas) {
      // List.copyOf takes an unmodifiable snapshot, so later changes to the canvas's action list
      // cannot shift which action an index runs.
      SHOWN.put(player.getUniqueId(), new Shown(canvas.id(), List.copyOf(canvas.actions())));
   }

   public static void forget(@NotNull Player player) {
      SHOWN.remove(player.getUniqueId());
   }

   @EventHandler
   public void onClick(PlayerCustomClickEvent event) {
      long clickTime = System.nanoTime();
      if (NAMESPACE.equals(event.getIdentifier().namespace())) {
         String value = event.getIdentifier().value();
         if (value.startsWith(PREFIX)) {
            if (event.getCommonConnection() instanceof PlayerGameConnection connection) {
               Player player = connection.getPlayer();
               // Expected form: cv/<canvasId>/<actionIndex>
               String[] parts = value.substring(PREFIX.length()).split("/");
               if (parts.length == 2) {
                  Shown shown = SHOWN.get(player.getUniqueId());
                  if (shown != null && shown.canvasId.equals(parts[0])) {
                     int index;
                     try {
                        index = Integer.parseInt(parts[1]);
                     } catch (NumberFormatException e) {
                        return;
                     }

                     if (index >= 0 && index < shown.actions.size()) {
                        // run is called here on the event's thread. Only the Consumer it returns
                        // is deferred to the main thread, where it runs only if the player is
                        // still online.
                        Consumer<Player> action = shown.actions.get(index).run();
                        // The stored value is the System.nanoTime reading taken when the handler
                        // began, so it is comparable only with other nanoTime readings.
                        CLICKED.put(player.getUniqueId(), clickTime);
                        Plugin plugin = owner;
                        if (plugin != null && !Bukkit.isPrimaryThread()) {
                           Bukkit.getScheduler().runTask(plugin, () -> {
                              if (player.isOnline()) {
                                 action.accept(player);
                              }
                              CLICKED.remove(player.getUniqueId(), clickTime);
                           });
                        } else {
                           action.accept(player);
                           // An action that opened no screen leaves no click time for a later open.
                           CLICKED.remove(player.getUniqueId(), clickTime);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Runs the task at once when already on the main thread or before install has set an owner;
    * otherwise it is scheduled for a later server tick.
    */
   static void onMain(@NotNull Runnable runnable) {
      Plugin plugin = owner;
      if (plugin != null && !Bukkit.isPrimaryThread()) {
         Bukkit.getScheduler().runTask(plugin, runnable);
      } else {
         runnable.run();
      }
   }

   @EventHandler
   public void onQuit(PlayerQuitEvent event) {
      SHOWN.remove(event.getPlayer().getUniqueId());
      CLICKED.remove(event.getPlayer().getUniqueId());
   }

   private record Shown(String canvasId, List<Canvas.Action> actions) {
   }
}
