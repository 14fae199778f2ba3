/*
 * The activation token of the dev-build path. A token counts as a dev token only for a dev
 * artifact, which nothing this project builds is, so isDevToken is never true.
 */
package com.renlaza.speawaysdk.license.impl;

import com.renlaza.speawaysdk.build.DevBuildMarker;

/**
 * Dev-build licence token.
 */
public final class DevLicense {

    public static final String ACTIVATION_TOKEN = "dev-build";

    private DevLicense() {
        throw new AssertionError("DevLicense is a static utility");
    }

    public static boolean isDevToken(String token) {
        return DevBuildMarker.isDevArtifact(DevLicense.class) && ACTIVATION_TOKEN.equals(token);
    }
}
