/*
 * The skin cache handed out by RenlazaSDK.skinCache(). It is a view on the shared resolver, whose
 * memory and disk store hold the textures; it adds no state of its own.
 */
package com.renlaza.speawaysdk.skin;

public final class SkinTextureCache {

    private final SkinTextureResolver resolver;

    public SkinTextureCache(SkinTextureResolver resolver) {
        this.resolver = resolver;
    }
}
