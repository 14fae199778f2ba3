/*
 * A license manager verifies the plugin's current license with the licence server. The periodic
 * verify scheduler calls verify on each run; the returned future never completes exceptionally.
 */
package com.renlaza.speawaysdk.license;

import java.util.concurrent.CompletableFuture;

/**
 * Verifies a plugin's license.
 */
public interface LicenseManager {

    CompletableFuture<LicenseResult> verify();
}
