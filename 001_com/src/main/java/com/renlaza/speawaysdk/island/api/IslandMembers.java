/*
 * Membership of islands: invites, joining and leaving, roles, ownership transfer, coops and bans.
 * host is the island id, actor the player doing it; every call checks the island's settings.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Every call answers with a future instead of blocking, so a refusal arrives as a failed future;
 * pass the error to IslandOperationException.unwrap to read its reason.
 */
public interface IslandMembers {

    @NotNull CompletableFuture<Void> invite(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target);

    /**
     * The pending invites come back as snapshots of the inviting islands, not as separate invite
     * objects.
     */
    @NotNull CompletableFuture<List<Island>> pendingInvites(@NotNull UUID player);

    /**
     * Mind the argument order: the invited player comes first and the island second, the reverse
     * of invite, kick and the other calls that take the island first.
     */
    @NotNull CompletableFuture<Island> acceptInvite(@NotNull UUID player, @NotNull UUID host);

    @NotNull CompletableFuture<Void> denyInvite(@NotNull UUID player, @NotNull UUID host);

    @NotNull CompletableFuture<Island> kick(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target);

    /**
     * leave takes no separate actor, since the player acts on their own membership.
     */
    @NotNull CompletableFuture<Island> leave(@NotNull UUID host, @NotNull UUID player);

    /**
     * The target gets the given role, and IslandRole ranks roles by declaration order.
     */
    @NotNull CompletableFuture<Island> setRole(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target,
                                               @NotNull IslandRole role);

    /**
     * The new owner is a UUID, so the call does not need that player to be online on this server.
     */
    @NotNull CompletableFuture<Island> transferOwnership(@NotNull UUID host, @NotNull UUID actor,
                                                         @NotNull UUID newOwner);

    @NotNull CompletableFuture<Island> addCoop(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target);

    @NotNull CompletableFuture<Island> removeCoop(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target);

    @NotNull CompletableFuture<Island> ban(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target);

    @NotNull CompletableFuture<Island> unban(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target);
}
