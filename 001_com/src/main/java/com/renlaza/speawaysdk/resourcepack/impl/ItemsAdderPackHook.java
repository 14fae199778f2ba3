/*
 * Copies a built pack zip into a folder and then asks ItemsAdder to rebuild its pack. ItemsAdder
 * is reached only through reflection, so this class loads and runs without ItemsAdder on the
 * classpath. Callers check isAvailable first. deployAndReload does the copy and calls
 * triggerReload only if the copy succeeded. Every failure is logged as a warning and never thrown.
 */
package com.renlaza.speawaysdk.resourcepack.impl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deploys a resource pack ZIP to an ItemsAdder resource pack directory and
 * triggers ItemsAdder's pack reload via reflection.
 * <p>
 * Call this only when ItemsAdder is present (e.g. after checking {@link #isAvailable()}).
 */
public final class ItemsAdderPackHook {

    private static final Logger LOGGER = Logger.getLogger(ItemsAdderPackHook.class.getName());

    private ItemsAdderPackHook() {
    }

    /**
     * Returns {@code true} if ItemsAdder is available (class present).
     */
    public static boolean isAvailable() {
        try {
            Class.forName("dev.lone.itemsadder.api.ItemsAdder");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Copies the pack ZIP to the given ItemsAdder resource pack folder and
     * triggers ItemsAdder's reload.
     *
     * @param packZip        path to the built resource pack (must exist)
     * @param itemsAdderDir  target ItemsAdder resource pack folder
     */
    public static void deployAndReload(Path packZip, Path itemsAdderDir) {
        try {
            Files.createDirectories(itemsAdderDir);
            Path target = itemsAdderDir.resolve(packZip.getFileName());
            // The copy keeps the zip's file name and replaces any file with that name already in
            // the folder. An IOException here skips the reload entirely.
            Files.copy(packZip, target, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.fine("Pack copied to ItemsAdder directory: " + target);
            triggerReload();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to deploy pack to ItemsAdder", e);
        }
    }

    private static void triggerReload() {
        try {
            Class<?> api = Class.forName("dev.lone.itemsadder.api.ItemsAdder");
            Method reload = api.getMethod("reloadPackAndMerged");
            // Passing a null target invokes the method as static. Any failure, such as a missing
            // method or an exception thrown inside it, is caught and logged below.
            reload.invoke(null);
            LOGGER.fine("ItemsAdder reload triggered.");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to trigger ItemsAdder reload", e);
        }
    }
}
