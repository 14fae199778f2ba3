/*
 * The public face of the hologram platform, returned by HologramPlatform.registry() and
 * RenlazaSDK.holograms(). The platform's registry implementation is the only one; it is created by
 * HologramPlatform.bootstrap.
 */
package com.renlaza.speawaysdk.hologram.api;

public interface HologramRegistry {
}
