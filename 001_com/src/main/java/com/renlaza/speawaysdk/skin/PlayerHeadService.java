/*
 * Gives the skin of any player, online or not, as the base64 textures property value a player head
 * needs. The lookup goes through the shared resolver; a player with no skin to find completes empty,
 * never exceptionally.
 */
package com.renlaza.speawaysdk.skin;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class PlayerHeadService {

    private final PlayerProfileResolver profiles;
    private final SkinTextureResolver textures;

    public PlayerHeadService(PlayerProfileResolver profiles, SkinTextureResolver textures) {
        this.profiles = profiles;
        this.textures = textures;
    }

    public CompletableFuture<Optional<String>> textureValue(String name, UUID uuid) {
        return textures.resolve(name, uuid, profiles).thenApply(texture -> texture.map(SkinTexture::value));
    }
}
