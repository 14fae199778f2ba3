/*
 * Provides one shared messaging backend that never delivers anything: it reports itself inactive
 * and discards every publish, subscribe and shutdown call. The only instance is built in the
 * static initializer. Construction runs a state loop through an external helper and rethrows any
 * failure unchecked through sneakyThrow.
 */
package com.renlaza.speawaysdk.guard;

import com.renlaza.speawaysdk.messaging.MessagingBackend;

import java.io.IOException;
import java.util.Random;
import java.util.function.Consumer;

import alrinor.HashUtil;

/**
 * No-op MessagingBackend: always reports inactive and ignores all publish and subscribe calls.
 */
final class NoopMessagingBackend implements MessagingBackend {

    /**
     * Assigned last in the static initializer, after baseKey is set, because the constructor reads
     * baseKey to compute key.
     */
    static final NoopMessagingBackend INSTANCE;

    private static int baseKey = 0;
    private transient int key;

    static {
        int mult = 0x1ccf335 ^ (0x5fee6b96 ^ Integer.parseInt("466898077"));
        baseKey = 0x2349d73f ^ new Random(7654446449680762458L).nextInt();
        mult = 0x6e670d9b ^ mult;
        INSTANCE = new NoopMessagingBackend();
    }

    private NoopMessagingBackend() {
        try {
            int A = 0x97995d6 ^ 0x3d7dd0ce;
            int B = 0x466cba80 ^ A;
            int state = 0xe36afd7 ^ (0x678a1cd2 ^ Integer.parseInt("466898077"));
            key = 0x2d8f04dc ^ baseKey;

            // State check delegated to an external helper; unknown states abort construction.
            while (true) {
                // Two recognised results leave the switch and reach the return below, one of them
                // after toggling state. The third result calls the helper again with the unchanged
                // state.
                switch (HashUtil.scramble(state)) {
                    case 229317982:
                        state = 0x6f5a4d5e ^ state;
                        break;
                    case 506661261:
                        break;
                    case 1117859131:
                        continue;
                    default:
                        throw new IOException();
                }
                int gate = 0x71fd9e ^ state;
                return;
            }
        } catch (Throwable thrown) {
            // Any failure, including the IOException from the default branch, leaves without a
            // checked declaration. Because the constructor runs from the static initializer, class
            // initialization then fails.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean isActive() {
        // Fixed at false, since the backend never sends or receives anything.
        return false;
    }

    @Override
    public void publish(String ignored, byte[] payload) {
        // deliberately no-op
    }

    @Override
    public void subscribe(String ignored, Consumer<byte[]> handler) {
        // deliberately no-op
    }

    @Override
    public void shutdown() {
        // deliberately no-op
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write it as a throw statement.
        throw (T) thrown;
    }
}
