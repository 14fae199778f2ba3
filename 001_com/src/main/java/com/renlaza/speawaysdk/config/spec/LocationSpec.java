/*
 * Holds a world name plus coordinates and facing, loaded through ConfigLib with a blank world and
 * zero coordinates as defaults. isSet tells whether a location was filled in at all.
 */
package com.renlaza.speawaysdk.config.spec;

import de.exlll.configlib.Configuration;

import org.jetbrains.annotations.NotNull;

/**
 * ワールド名と座標・向きで表す位置。
 */
@Configuration
public final class LocationSpec {

    private String world = "";
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    /** プログラム構築用のファクトリ。 */
    @NotNull
    public static LocationSpec of(@NotNull String world, double x, double y, double z,
                                  float yaw, float pitch) {
        LocationSpec spec = new LocationSpec();
        spec.world = world;
        spec.x = x;
        spec.y = y;
        spec.z = z;
        spec.yaw = yaw;
        spec.pitch = pitch;
        return spec;
    }

    /** ワールド名が記入されているか。 */
    public boolean isSet() {
        // Whitespace-only names count as unset, so callers can treat a blank world as no location.
        return world != null && !world.isBlank();
    }

    /** ワールド名(未設定なら空)。 */
    @NotNull
    public String world() {
        // null is mapped to an empty string, so callers never receive null.
        return world == null ? "" : world;
    }

    /** X 座標。 */
    public double x() {
        return x;
    }

    /** Y 座標。 */
    public double y() {
        return y;
    }

    /** Z 座標。 */
    public double z() {
        return z;
    }

    /** Yaw。 */
    public float yaw() {
        return yaw;
    }

    /** Pitch。 */
    public float pitch() {
        return pitch;
    }
}
