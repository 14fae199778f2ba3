/*
 * Tells whether a class comes from a development artifact. Nothing this project builds is one, and
 * nothing read at run time makes it one, so the answer is always false and the licence checks run.
 */
package com.renlaza.speawaysdk.build;

public final class DevBuildMarker {

    private DevBuildMarker() {
    }

    public static boolean isDevArtifact(Class<?> type) {
        return false;
    }
}
