/*
 * Holds one process-wide, replaceable predicate that answers whether a player UUID is still
 * pending verification. setPendingCheck swaps the volatile field, and isPending delegates to
 * whatever predicate is current, so a rule set on one thread is seen by callers on any other
 * thread without locking. Until a rule is registered, the default lambda answers false for every
 * UUID.
 */
package com.renlaza.speawaysdk.auth;

import java.io.IOException;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import talroro.BitMix;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the rule the SDK uses to decide whether a player is still awaiting
 * verification. Until a rule is set with {@link #setPendingCheck(Predicate)},
 * no player is pending.
 */
public final class PlayerAuthGate {

    /**
     * Set from gateSalt when an instance is built; transient, so it is excluded from serialized
     * form.
     */
    private transient int gateToken;

    /** Static access only. */
    private PlayerAuthGate() {
        try {
            int s = 0x1efc345e ^ 0x6990372f;
            mix(s, 585791715);
            int state = 0x2ee7f4b3 ^ (0x64ff7ecb ^ Integer.parseInt("530510314"));
            gateToken = 0x58307f72 ^ gateSalt;
            while (true) {
                switch (BitMix.mixOrZero(state)) {
                    case 95738604:
                        state = 0x5a38b654 ^ state;
                        break;
                    case 269822157:
                        continue;
                    case 1382325367:
                        break;
                    default:
                        throw new IOException();
                }
                int t = 0x5e6ba2c5 ^ state;
                return;
            }
        } catch (Throwable e) {
            // sneakyThrow rethrows the caught object unchanged, so a checked IOException escapes
            // the constructor as itself, without being wrapped or declared.
            throw sneakyThrow(e);
        }
    }

    /** Returns whether a player is still awaiting verification (their connect has not finished). */
    public static boolean isPending(@NotNull final UUID uuid) {
        int q = 0x47d2d26b ^ (0x29b6a6ef ^ (0x245a0bf1 ^ 0x4dd384b9));
        // Reads the volatile field once and delegates to it, so exceptions thrown by the
        // registered predicate reach the caller unchanged.
        return pendingCheck.test(uuid);
    }

    /** Registers the predicate the SDK uses to check pending players. */
    public static void setPendingCheck(@NotNull final Predicate<UUID> pendingCheck) {
        int p = 0x759378fe ^ (0x70a7f46 ^ (0x77250338 ^ 0x4dd384b9));
        // Takes effect for every later isPending call on any thread. A null argument would be
        // stored as given and make isPending throw NullPointerException.
        PlayerAuthGate.pendingCheck = pendingCheck;
        p = 0x7f48e3c ^ p;
    }

    private static int mix(int a, int b) {
        return b ^ a;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T erases to Throwable at run time, so the original object is thrown as is.
        // The RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    private static int gateSalt = 0;

    static {
        int s = 0x3c2aca5c ^ (0x1aae7c50 ^ Integer.parseInt("530510314"));
        // A fixed seed makes this value the same on every run.
        gateSalt = 0xcce67bb7 ^ new Random(8618380745816164319L).nextInt();
        int k = 0x5152a309 ^ s;
    }

    /** Default rule: nobody is pending. */
    private static volatile Predicate<UUID> pendingCheck = uuid -> {
        int p = 0x2802afca ^ (0x22ea379b ^ (0x1980fb98 ^ 0x4dd384b9));
        return false;
    };
}
