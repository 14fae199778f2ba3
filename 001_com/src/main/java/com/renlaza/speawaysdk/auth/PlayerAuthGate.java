/*
 * Holds one process-wide predicate that says whether a player, identified by UUID, is still
 * pending. Other code installs it with setPendingCheck and asks through isPending. The field is
 * volatile, so a check installed on one thread is seen by callers on other threads, and the static
 * initializer starts it as an always-false check.
 */
package com.renlaza.speawaysdk.auth;

import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public final class PlayerAuthGate {
   // Filler state and locals below are computed but never read.
   private transient int token;
   private static volatile Predicate<UUID> pendingCheck;
   private static int salt = 0;

   private PlayerAuthGate() {
      int i = 0x1d64f27b ^ 0x55c4c309;
      int i1 = 0x325d313d ^ i;
      int i2 = 0x6a35000 ^ (0x3617974e ^ Integer.parseInt("1246349057"));
      this.token = 0x501d0800 ^ salt;
      int i3 = 0x761ef940 ^ (0x5ccc0912 ^ i2);
   }

   /**
    * Delegates straight to whichever predicate was installed last, so both the answer and any
    * exception come from that predicate.
    */
   public static boolean isPending(@NotNull UUID uuid) {
      int i = 0x35a26eaf ^ (0x8f5af89 ^ (0x39a9d130 ^ 0x2377585));
      return pendingCheck.test(uuid);
   }

   public static void setPendingCheck(@NotNull Predicate<UUID> check) {
      int i = 0x22461857 ^ (0x600f0b87 ^ (0x78b306ea ^ 0x2377585));
      pendingCheck = check;
      int i1 = 0xf0f94df ^ i;
   }

   static {
      int i = 0x3430ca3b ^ (0x150d40ba ^ Integer.parseInt("1246349057"));
      salt = 0xc27b6bf1 ^ new Random(6386331067165911758L).nextInt();
      int i1 = 0x4c97e35d ^ i;
      // Until a check is installed, no player counts as pending.
      pendingCheck = uuid -> false;
   }
}
