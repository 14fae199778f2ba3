/*
 * A skin as the session service hands it out: the base64 "textures" property value and the
 * signature that comes with it, null when the source had none.
 */
package com.renlaza.speawaysdk.skin;

import org.jetbrains.annotations.Nullable;

public record SkinTexture(String value, @Nullable String signature) {
}
