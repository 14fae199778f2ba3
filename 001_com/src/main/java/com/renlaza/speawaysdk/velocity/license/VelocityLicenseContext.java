/*
 * Everything the Velocity licence flow needs to know about one plugin: its instance (owner of
 * scheduler tasks), class and class loader, lower-cased key, data directory, logger, the proxy and
 * the installed version reported in telemetry.
 */
package com.renlaza.speawaysdk.velocity.license;

import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Licence context of a Velocity plugin.
 */
public record VelocityLicenseContext(Object pluginInstance, Class<?> pluginClass, ClassLoader classLoader,
                                     String pluginKey, Path dataDirectory, Logger logger, ProxyServer server,
                                     String pluginVersion) {
}
