/*
 * Writes a file only when its bytes differ from the given content, and records per thread whether
 * any such write happened. A caller opens a window with begin(), performs writes, then reads and
 * clears the flag with end(). Writes outside a window still happen but are not recorded.
 */
package com.renlaza.speawaysdk.assets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Change-detecting writer for the shared Nexo workspace: identical rewrites leave mtimes untouched. */
final class NexoFileChanges {

    // Per-thread change flag, present only between begin() and end().
    private static final ThreadLocal<boolean[]> CHANGED = new ThreadLocal<>();

    private NexoFileChanges() {
        throw new AssertionError("NexoFileChanges is a static utility");
    }

    /** Opens a change window for the current thread. */
    static void begin() {
        // A one-element array lets write flip the flag without calling set again; calling begin
        // again resets it.
        CHANGED.set(new boolean[1]);
    }

    /** Closes the window, returning whether any write under it changed a file. */
    static boolean end() {
        boolean[] changed = CHANGED.get();
        // Clearing the slot stops the flag from leaking into later work on a reused thread; end
        // without begin returns false.
        CHANGED.remove();
        return changed != null && changed[0];
    }

    static void write(Path file, byte[] content) throws IOException {
        // Only writes when the content differs, then flags the change for the current window.
        if (!Files.isRegularFile(file) || !Arrays.equals(Files.readAllBytes(file), content)) {
            Files.write(file, content);
            boolean[] changed = CHANGED.get();
            if (changed != null) {
                changed[0] = true;
            }
        }
    }

    static void writeString(Path file, String content) throws IOException {
        write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    static void copy(Path source, Path target) throws IOException {
        // The source is read fully into memory, and the target is rewritten only if it differs.
        write(target, Files.readAllBytes(source));
    }
}
