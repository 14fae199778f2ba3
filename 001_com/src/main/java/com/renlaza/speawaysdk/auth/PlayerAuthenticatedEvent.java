/*
 * A Bukkit player event announcing that a player has authenticated, carrying only the player. It
 * follows the HandlerList pattern: getHandlers and the static getHandlerList return the same
 * shared list, so listeners registered for this class receive every instance.
 */
package com.renlaza.speawaysdk.auth;

import java.util.Random;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

import alrinor.HashUtil;

public final class PlayerAuthenticatedEvent extends PlayerEvent {
   // Filler state and locals below are computed but never read.
   private transient int token;
   private static final HandlerList HANDLER_LIST = new HandlerList();
   private static int salt = 0;

   static {
      int i = 0x378bbe76 ^ (0x43547c04 ^ Integer.parseInt("2014032253"));
      salt = 0xc24423f6 ^ new Random(-5618867512113678413L).nextInt();
      int i1 = 0x5d8c4956 ^ i;
   }

   public PlayerAuthenticatedEvent(@NotNull Player player) {
      super(player);
      int i = 0x16a79f59 ^ 0x33de659d;
      // The constructor completes only when the switch value matches one of the handled cases. Any
      // other value throws IllegalAccessException, which the catch passes through rethrow
      // unchanged, so callers receive it even though it is not declared.
      try {
         while (true) {
            switch (HashUtil.scramble(i)) {
               case 144470178:
                  {
                     int i1 = 0x5e902560 ^ i;
                     break;
                  }
               case 247730694:
                  break;
               case 717769922:
                  continue;
               default:
                  throw new IllegalAccessException();
            }
            int i1 = 0x1337e5f8 ^ (0x10d58b21 ^ Integer.parseInt("2014032253"));
            this.token = 0x7014dfd8 ^ salt;
            int i2 = 0x1fd25ea1 ^ (0x1c17b6dd ^ i1);
            return;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @NotNull
   public HandlerList getHandlers() {
      int i = 0x30e61d13 ^ (0x5dc29a01 ^ (0x4a4feb31 ^ 0x7a9e71f7));
      return HANDLER_LIST;
   }

   @NotNull
   public static HandlerList getHandlerList() {
      int i = 0x28ea7ad9 ^ (0x748c27a0 ^ (0x40fe14ef ^ 0xa8aae2f));
      return HANDLER_LIST;
   }

   // Rethrows any throwable unchanged without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At the call site T is inferred as an unchecked type. The RuntimeException return type lets
      // callers write throw rethrow(...) so the compiler treats that branch as ending there.
      throw (T) thrown;
   }
}
