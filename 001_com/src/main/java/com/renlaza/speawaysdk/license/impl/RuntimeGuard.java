/*
 * Runtime gate of the licence start: the plugin must be enabled. On failure one SEVERE line is
 * logged and the licence flow ends.
 */
package com.renlaza.speawaysdk.license.impl;

import com.renlaza.speawaysdk.core.PluginBase;

/**
 * Runtime gate of the licence start.
 */
public final class RuntimeGuard {

    private RuntimeGuard() {
        throw new AssertionError("RuntimeGuard is a static utility");
    }

    public static boolean verify(PluginBase plugin) {
        if (plugin.isEnabled()) {
            return true;
        }
        plugin.getLogger().severe("[License] " + plugin.getName() + " is not enabled; the license check does not start.");
        return false;
    }
}
