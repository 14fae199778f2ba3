/*
 * Static factory, not instantiable, that returns the default session manager, which sweeps expired
 * sessions using the given plugin's scheduler.
 */
package com.renlaza.speawaysdk.setup;

import com.renlaza.speawaysdk.setup.impl.SimpleSetupSessionManager;

import org.bukkit.plugin.Plugin;

public final class SetupSessions {

    private SetupSessions() {
    }

    public static <T extends SetupSession> SetupSessionManager<T> createDefaultManager(Plugin plugin) {
        return new SimpleSetupSessionManager<>(plugin, 520657359);
    }

}
