/*
 * Checks the collected pack against the required entry paths before the ZIP is written, logging
 * every missing path so one run shows all of them.
 */
package com.renlaza.speawaysdk.assets;

import com.renlaza.speawaysdk.resourcepack.impl.DefaultResourcePackBuilder;

import java.util.List;
import java.util.logging.Logger;

/** Required pack entries present in the builder. */
final class PackTextureValidator {

    private PackTextureValidator() {
    }

    /** True when every path is in the builder; each missing one is logged SEVERE. */
    static boolean logMissingPackTextures(DefaultResourcePackBuilder builder, List<String> paths, Logger log, boolean verbose) {
        boolean ok = true;
        for (String path : paths) {
            if (builder.entry(path) == null) {
                log.severe("[Assets] Missing in resource pack: " + path);
                ok = false;
            }
        }
        if (ok) {
            AssetLog.info(log, verbose, "[Assets] All " + paths.size() + " required pack entries present");
        }
        return ok;
    }
}
