/*
 * Checks that the SDK's licence internals were loaded from the same code source as this class,
 * that is, from one SDK jar, so that no class of the flow has been swapped in from elsewhere. Any
 * error counts as a failed check.
 */
package com.renlaza.speawaysdk.license.impl;

import com.renlaza.speawaysdk.build.DevBuildMarker;
import com.renlaza.speawaysdk.core.PluginBase;
import com.renlaza.speawaysdk.guard.PluginGuard;

import java.net.URL;
import java.security.CodeSource;
import java.util.List;
import java.util.Objects;

/**
 * SDK jar integrity gate of the licence start.
 */
public final class SdkJarIntegrityVerifier {

    private SdkJarIntegrityVerifier() {
        throw new AssertionError("SdkJarIntegrityVerifier is a static utility");
    }

    public static boolean verify(PluginBase plugin) {
        try {
            URL own = location(SdkJarIntegrityVerifier.class);
            for (Class<?> type : List.of(LicenseEntry.class, LicenseBootstrap.class, HttpLicenseManager.class,
                    LicenseSeal.class, DevBuildMarker.class, PluginGuard.class)) {
                if (!Objects.equals(own, location(type))) {
                    plugin.getLogger().severe("[License] " + type.getName() + " was not loaded from the SDK jar");
                    return false;
                }
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static URL location(Class<?> type) {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        return source != null ? source.getLocation() : null;
    }
}
