// Stand-in for the Velocity API type com.velocitypowered.api.proxy.ProxyVersion (only the members the SDK calls).
package com.velocitypowered.api.proxy;

public final class ProxyVersion {
    private final String name;
    private final String version;

    public ProxyVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
