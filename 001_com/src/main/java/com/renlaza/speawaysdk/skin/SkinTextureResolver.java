/*
 * The one chain of skin sources the platform asks, in this order: what it already holds in memory,
 * the disk store, SkinsRestorer (when available), the profile of an online player, and last Mojang's
 * services. The first answer wins and is kept in memory and in the disk store (when that is enabled),
 * so later lookups of the same player make no request. The Mojang step as a whole is bounded by
 * mojang.max-wait-seconds; running out of time, like finding nothing, gives an empty result.
 */
package com.renlaza.speawaysdk.skin;

import com.renlaza.speawaysdk.skin.config.SkinConfig;
import com.renlaza.speawaysdk.skin.source.PaperProfileSkinSource;
import com.renlaza.speawaysdk.skin.source.SkinsRestorerSkinSource;
import com.renlaza.speawaysdk.skin.store.SkinDiskStore;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class SkinTextureResolver {

    private final SkinConfig config;
    private final SkinDiskStore diskStore;
    private final SkinsRestorerSkinSource skinsRestorer;
    private final PaperProfileSkinSource paperProfiles;
    private final MojangSkinFetcher mojang;
    private final Map<UUID, SkinTexture> memory = new ConcurrentHashMap<>();

    public SkinTextureResolver(
            SkinConfig config,
            SkinDiskStore diskStore,
            SkinsRestorerSkinSource skinsRestorer,
            PaperProfileSkinSource paperProfiles,
            MojangSkinFetcher mojang
    ) {
        this.config = config;
        this.diskStore = diskStore;
        this.skinsRestorer = skinsRestorer;
        this.paperProfiles = paperProfiles;
        this.mojang = mojang;
    }

    CompletableFuture<Optional<SkinTexture>> resolve(String name, UUID player, PlayerProfileResolver profiles) {
        Optional<SkinTexture> found = Optional.ofNullable(memory.get(player))
                .or(() -> diskStore.get(player))
                .or(() -> skinsRestorer.lookup(player, name))
                .or(() -> paperProfiles.lookup(player));
        if (found.isPresent()) {
            remember(player, found.get());
            return CompletableFuture.completedFuture(found);
        }
        return profiles.mojangId(name, player)
                .thenCompose(id -> id.isPresent()
                        ? mojang.texture(id.get())
                        : CompletableFuture.completedFuture(Optional.<SkinTexture>empty()))
                .completeOnTimeout(Optional.empty(), config.mojang().maxWaitSeconds(), TimeUnit.SECONDS)
                .thenApply(texture -> {
                    texture.ifPresent(value -> remember(player, value));
                    return texture;
                });
    }

    void remember(UUID player, SkinTexture texture) {
        memory.put(player, texture);
        diskStore.put(player, texture);
    }

    MojangSkinFetcher mojang() {
        return mojang;
    }
}
