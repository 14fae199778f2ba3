/*
 * Works out which Mojang account a player is. An online-mode id (UUID version 4) is the account id
 * itself; any other id, such as an offline-mode one, says nothing to Mojang, so the name is looked up
 * instead.
 */
package com.renlaza.speawaysdk.skin;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class PlayerProfileResolver {

    private final SkinTextureResolver textures;

    public PlayerProfileResolver(SkinTextureResolver textures) {
        this.textures = textures;
    }

    CompletableFuture<Optional<UUID>> mojangId(String name, UUID player) {
        if (player.version() == 4) {
            return CompletableFuture.completedFuture(Optional.of(player));
        }
        return textures.mojang().profileId(name);
    }
}
