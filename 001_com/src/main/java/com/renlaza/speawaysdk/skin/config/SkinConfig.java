/*
 * The settings of the skin platform, read from skins.yml in the plugin's data folder. ConfigLib fills
 * the fields; the values assigned here are the defaults it writes when the file or a key is missing.
 * The three base URLs name Mojang's public hosts; a test or a private mirror points them elsewhere.
 */
package com.renlaza.speawaysdk.skin.config;

import de.exlll.configlib.Configuration;

@Configuration
public final class SkinConfig {

    private boolean enabled = true;
    private boolean joinWarmup = true;
    private DiskCache diskCache = new DiskCache();
    private Mojang mojang = new Mojang();
    private SkinsRestorer skinsRestorer = new SkinsRestorer();

    public boolean enabled() {
        return enabled;
    }

    public boolean joinWarmup() {
        return joinWarmup;
    }

    public DiskCache diskCache() {
        return diskCache;
    }

    public Mojang mojang() {
        return mojang;
    }

    public SkinsRestorer skinsRestorer() {
        return skinsRestorer;
    }

    /**
     * Whether looked-up textures are also kept in a file, so they survive a restart.
     */
    @Configuration
    public static final class DiskCache {
        private boolean enabled = true;

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * maxWaitSeconds bounds each lookup; a slower answer counts as no skin.
     */
    @Configuration
    public static final class Mojang {
        private int maxWaitSeconds = 5;
        private String profileBaseUrl = "https://api.mojang.com";
        private String sessionBaseUrl = "https://sessionserver.mojang.com";
        private String texturesBaseUrl = "https://textures.minecraft.net";

        public int maxWaitSeconds() {
            return maxWaitSeconds;
        }

        public String profileBaseUrl() {
            return profileBaseUrl;
        }

        public String sessionBaseUrl() {
            return sessionBaseUrl;
        }

        public String texturesBaseUrl() {
            return texturesBaseUrl;
        }
    }

    /**
     * Whether skins set through the SkinsRestorer plugin are asked for when it is installed.
     */
    @Configuration
    public static final class SkinsRestorer {
        private boolean enabled = true;

        public boolean enabled() {
            return enabled;
        }
    }
}
