/*
 * Logs asset pipeline progress at INFO when the caller asked for verbose logs, else at FINE.
 */
package com.renlaza.speawaysdk.assets;

import java.util.logging.Logger;

/** Progress lines of the asset pipeline. */
final class AssetLog {

    private AssetLog() {
    }

    static void info(Logger log, boolean verbose, String message) {
        if (verbose) {
            log.info(message);
        } else {
            log.fine(message);
        }
    }
}
