/*
 * What a license request tells the licence server about the running server: network mode, plugin
 * id and version, server name, MOTD, player count, server version and the license port.
 */
package com.renlaza.speawaysdk.license;

/**
 * Server telemetry sent with license requests.
 */
public record LicenseTelemetry(String networkMode, String pluginId, String pluginVersion, String serverName,
                               String motd, int playerCount, String serverVersion, int licensePort) {
}
