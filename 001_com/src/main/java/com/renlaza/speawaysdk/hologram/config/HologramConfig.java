/*
 * The settings of the hologram platform, passed to HologramPlatform.bootstrap by the consumer.
 * The field values are the defaults; a consumer may take them as they are or load the type from
 * a file with ConfigLibManager. placeholderRefreshTicks is how often per-viewer texts are resolved
 * again (0 turns it off); blockedRegions names WorldGuard regions where no hologram is shown.
 */
package com.renlaza.speawaysdk.hologram.config;

import de.exlll.configlib.Configuration;

import java.util.ArrayList;
import java.util.List;

@Configuration
public final class HologramConfig {

    private int placeholderRefreshTicks = 20;
    private List<String> blockedRegions = new ArrayList<>();

    public int placeholderRefreshTicks() {
        return placeholderRefreshTicks;
    }

    public List<String> blockedRegions() {
        return blockedRegions;
    }
}
