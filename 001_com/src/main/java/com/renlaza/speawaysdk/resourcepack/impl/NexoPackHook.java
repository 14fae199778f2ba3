/*
 * Copies a built pack zip into a folder and then reloads Nexo. Nexo is reached only through
 * reflection, so this class still works when Nexo is absent. deployAndReload copies first and
 * calls triggerReload only if the copy succeeded. triggerReload fetches the plugin object and
 * calls its reload method. All failures are logged as warnings rather than thrown.
 */
package com.renlaza.speawaysdk.resourcepack.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deploys a resource pack ZIP to a Nexo pack directory and triggers
 * Nexo's reload via reflection.
 * <p>
 * Call this only when Nexo is present (e.g. after checking {@link #isAvailable()}).
 */
public final class NexoPackHook {

    private static final Logger LOGGER = Logger.getLogger(NexoPackHook.class.getName());

    private NexoPackHook() {
    }

    /**
     * Returns {@code true} if Nexo is available (class present).
     */
    public static boolean isAvailable() {
        try {
            Class.forName("com.nexomc.nexo.NexoPlugin");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Copies the pack ZIP to the given Nexo pack folder and triggers
     * Nexo's reload.
     *
     * @param packZip    path to the built resource pack (must exist)
     * @param nexoPackDir target Nexo pack folder
     */
    public static void deployAndReload(Path packZip, Path nexoPackDir) {
        try {
            Files.createDirectories(nexoPackDir);
            Path target = nexoPackDir.resolve(packZip.getFileName());
            // The target keeps the zip's file name, and an existing file with that name is
            // overwritten.
            Files.copy(packZip, target, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.fine("Pack copied to Nexo directory: " + target);
            triggerReload();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to deploy pack to Nexo", e);
        }
    }

    private static void triggerReload() {
        try {
            Class<?> nexoPlugin = Class.forName("com.nexomc.nexo.NexoPlugin");
            java.lang.reflect.Method instance = nexoPlugin.getMethod("instance");
            // instance is called as a static method. If it returns null, the next line throws, and
            // the catch logs the exception.
            Object plugin = instance.invoke(null);
            // The method is looked up on the runtime class of the returned object, so only a
            // public reload visible there is found.
            java.lang.reflect.Method reload = plugin.getClass().getMethod("reload");
            reload.invoke(plugin);
            LOGGER.fine("Nexo reload triggered.");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to trigger Nexo reload", e);
        }
    }
}
