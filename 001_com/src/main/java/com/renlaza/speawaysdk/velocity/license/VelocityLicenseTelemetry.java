/*
 * Collects a one-shot description of the running proxy into a LicenseTelemetry record: network
 * mode "proxy", plugin id and version, player count, proxy version and the license port. A proxy
 * has no server name or MOTD of its own here, so both are blank.
 */
package com.renlaza.speawaysdk.velocity.license;

import com.renlaza.speawaysdk.license.LicenseTelemetry;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.logging.Logger;

/**
 * Builds proxy telemetry snapshots for license activate/verify.
 */
public final class VelocityLicenseTelemetry {

    private VelocityLicenseTelemetry() {
        throw new AssertionError("VelocityLicenseTelemetry is a static utility");
    }

    public static LicenseTelemetry snapshot(ProxyServer server, String pluginId, String pluginVersion,
                                            int licensePort, Logger logger) {
        String proxyVersion = server.getVersion().getName() + " " + server.getVersion().getVersion();
        return new LicenseTelemetry(
                "proxy",
                pluginId != null ? pluginId : "",
                pluginVersion,
                "",
                "",
                server.getPlayerCount(),
                proxyVersion,
                licensePort);
    }
}
