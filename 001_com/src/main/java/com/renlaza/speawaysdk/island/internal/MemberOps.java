/*
 * Manages a player's relationship to an island: invites, membership, roles, ownership transfer,
 * co-op access and bans. Every change to island data goes through engine.ops.mutate, whose
 * callback checks permissions and state and returns either the unchanged data or an edited copy.
 * Follow-up work runs on the resulting view once the change is made: network events through
 * fireNetwork, player messages through notify, and removal from the island through expel. Invites
 * are not island data; they sit in the key-value store as one JSON object per invited player and
 * are read, pruned and rewritten by the private helpers at the end.
 */
package com.renlaza.speawaysdk.island.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandMembers;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.internal.model.IslandData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Kyselyt ja muutokset joissa osallinen pelaaja on (kutsu, jäsenet, roolit, coopit ja bannit),
 * plus oman saarensa omistuksen luovutus.
 */
public final class MemberOps implements IslandMembers {

    /**
     * Shared engine giving access to island operations (ops), the key-value store, configuration
     * and the view built from raw data, which supplies the member and co-op limits.
     */
    private final IslandEngine engine;

    MemberOps(@NotNull IslandEngine engine) {
        this.engine = engine;
    }

    /**
     * Heittää NO_PERMISSION, jos saaren asetukset eivät salli toimintoa pelaajan roolille.
     * Omistaja ohittaa aina asetukset.
     */
    static void require(@NotNull IslandData data, @NotNull UUID player, @NotNull IslandPermission permission) {
        // The owner passes every check, whatever the island settings say; everyone else is judged
        // by the role that roleOf returns.
        if (player.equals(data.owner())) return;
        if (!data.settings().allows(permission, data.roleOf(player))) {
            throw new IslandOperationException(IslandOperationException.Reason.NO_PERMISSION);
        }
    }

    /**
     * Used for message text and island names; when the server knows no name, the first 8
     * characters of the UUID string stand in.
     */
    static String name(UUID player) {
        String name = Bukkit.getOfflinePlayer(player).getName();
        return name == null ? player.toString().substring(0, 8) : name;
    }

    @Override
    public @NotNull CompletableFuture<Void> invite(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target) {
        // Checks run in this order: island exists, actor may invite, target is not already a
        // member, target is not banned, island has room. Only after all of them pass is the invite
        // stored and the target notified.
        return engine.ops.find(host).thenCompose(found -> {
            IslandData data = found.orElseThrow(() -> new IslandOperationException(IslandOperationException.Reason.NOT_FOUND));
            require(data, actor, IslandPermission.INVITE);
            if (data.members().containsKey(target)) {
                throw new IslandOperationException(IslandOperationException.Reason.ALREADY_MEMBER);
            }
            if (data.bans().contains(target)) {
                throw new IslandOperationException(IslandOperationException.Reason.BANNED);
            }
            // The members map also holds the owner, so the owner counts toward the limit; for
            // example, with a limit of 4 and 4 entries the invite is refused.
            if (data.members().size() >= engine.view(data).memberLimit()) {
                throw new IslandOperationException(IslandOperationException.Reason.MEMBER_LIMIT);
            }
            // The value is in milliseconds; the 1000L keeps the multiplication in long arithmetic,
            // so 300 seconds gives now plus 300000.
            long expires = System.currentTimeMillis()
                    + engine.config.gameplay().inviteExpireSeconds() * 1000L;
            // The record is read and rewritten under the target's lock, like removeInvite, so a
            // concurrent invite, accept or deny is not overwritten.
            return engine.locks.withLock(target, () -> invites(target)
                    .thenCompose(invites -> {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("inviter", actor.toString());
                        entry.addProperty("expires", expires);
                        // Keyed by host, so a second invite from the same island replaces the
                        // first, which updates the inviter and resets the expiry.
                        invites.add(host.toString(), entry);
                        return saveInvites(target, invites);
                    }))
                    .thenRun(() -> {
                        // Runs only after saveInvites completes, so the target is never told about
                        // an invite that failed to save.
                        engine.ops.notify(target, "member.invite-received", Map.of(
                                "island", data.name(),
                                "player", name(actor),
                                "seconds", String.valueOf(engine.config.gameplay().inviteExpireSeconds())));
                        JsonObject payload = new JsonObject();
                        payload.addProperty("inviter", actor.toString());
                        payload.addProperty("target", target.toString());
                        engine.ops.fireNetwork("invite", data, payload);
                    });
        });
    }

    @Override
    public @NotNull CompletableFuture<List<Island>> pendingInvites(@NotNull UUID player) {
        // Invites that have expired are already gone, because invites() prunes them, so only live
        // invites get a lookup.
        return invites(player).thenCompose(invites -> {
            List<CompletableFuture<Optional<IslandData>>> lookups = new ArrayList<>();
            // All host lookups start at once; a key that is not a valid UUID makes fromString
            // throw, which fails the whole result.
            invites.keySet().forEach(host -> lookups.add(engine.ops.find(UUID.fromString(host))));
            return CompletableFuture.allOf(lookups.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
                List<Island> result = new ArrayList<>();
                // join does not block here, because allOf has already finished. Hosts whose island
                // no longer exists are dropped from the list without an error.
                lookups.forEach(future -> future.join()
                        .map(engine::view)
                        .ifPresent(result::add));
                return result;
            });
        });
    }

    @Override
    public @NotNull CompletableFuture<Island> acceptInvite(@NotNull UUID player, @NotNull UUID host) {
        // First confirms an invite from this host exists, then loads the host island, then checks
        // the player's own islands in that island's game mode.
        return invites(player).thenCompose(invites -> {
            if (!invites.has(host.toString())) {
                throw new IslandOperationException(IslandOperationException.Reason.NO_INVITE);
            }
            return engine.ops.find(host);
        }).thenCompose(found -> {
            IslandData targetIsland = found.orElseThrow(() -> new IslandOperationException(IslandOperationException.Reason.NOT_FOUND));
            // Ei hyväksytä jos pelaajalla on jo saari samassa pelimuodossa.
            return engine.ops.findOf(player, targetIsland.gameModeId())
                    .thenCompose(existing -> {
                        if (existing.isPresent()) {
                            throw new IslandOperationException(IslandOperationException.Reason.ALREADY_HAS_ISLAND);
                        }
                        // Ban, membership and limit are checked again inside mutate because the
                        // island may have changed after the invite was sent.
                        return engine.ops.mutate(host, data -> {
                            if (data.bans().contains(player)) {
                                throw new IslandOperationException(IslandOperationException.Reason.BANNED);
                            }
                            if (data.members().containsKey(player)) {
                                throw new IslandOperationException(IslandOperationException.Reason.ALREADY_MEMBER);
                            }
                            if (data.members().size() >= engine.view(data).memberLimit()) {
                                throw new IslandOperationException(IslandOperationException.Reason.MEMBER_LIMIT);
                            }
                            return data.edit(builder -> {
                                builder.members.put(player, IslandRole.MEMBER);
                                builder.coops.remove(player); // jäsenyys korvaa coop-oikeuden
                            });
                        });
                    })
                    // CONFLICT raportoidaan ALREADY_HAS_ISLAND-virheenä.
                    .exceptionally(error -> {
                        // Every failure in this chain passes through here, so any other reason
                        // reaches the caller unchanged.
                        IslandOperationException cause = IslandOperationException.unwrap(error);
                        throw cause.reason() == IslandOperationException.Reason.CONFLICT
                                ? new IslandOperationException(IslandOperationException.Reason.ALREADY_HAS_ISLAND)
                                : cause;
                    });
        }).thenCompose(island -> removeInvite(player, host).thenApply(ignored -> {
            JsonObject payload = new JsonObject();
            payload.addProperty("player", player.toString());
            engine.ops.fireNetwork("join", island.data(), payload);
            String name = name(player);
            // The view already contains the new member, so the check below keeps the player from
            // getting their own join notice.
            for (UUID member : island.members().keySet()) {
                if (!member.equals(player)) {
                    engine.ops.notify(member, "member.joined", Map.of("player", name));
                }
            }
            return island;
        }));
    }

    @Override
    public @NotNull CompletableFuture<Void> denyInvite(@NotNull UUID player, @NotNull UUID host) {
        // No error is raised when no such invite exists; removeInvite just rewrites the remaining
        // entries.
        return removeInvite(player, host);
    }

    @Override
    public @NotNull CompletableFuture<Island> kick(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target) {
        return engine.ops.mutate(host, data -> {
            require(data, actor, IslandPermission.KICK);
            IslandRole targetRole = data.members().get(target);
            if (targetRole == null) {
                throw new IslandOperationException(IslandOperationException.Reason.NOT_MEMBER);
            }
            if (targetRole == IslandRole.OWNER) {
                throw new IslandOperationException(IslandOperationException.Reason.OWNER_ACTION);
            }
            // Rank is compared by declaration order of IslandRole and must be strictly higher, so
            // two players with the same role cannot kick each other; the owner may kick any
            // non-owner.
            boolean actorOutranks = actor.equals(data.owner())
                    || data.roleOf(actor).ordinal() > targetRole.ordinal();
            if (!actorOutranks || actor.equals(target)) {
                throw new IslandOperationException(IslandOperationException.Reason.NO_PERMISSION);
            }
            // Only membership is removed; the player's co-op or ban status is left as it is.
            return data.edit(builder -> builder.members.remove(target));
        }).thenApply(island -> {
            // left sends the general kick notice to the remaining members, and the next line sends
            // a separate message to the kicked player.
            left(island, target, true);
            engine.ops.notify(target, "member.kicked", Map.of("island", island.name()));
            return island;
        });
    }

    @Override
    public @NotNull CompletableFuture<Island> leave(@NotNull UUID host, @NotNull UUID player) {
        return engine.ops.mutate(host, data -> {
            // The owner cannot leave and gets OWNER_ACTION; ownership has to be moved with
            // transferOwnership first.
            IslandRole role = data.members().get(player);
            if (role == null) {
                throw new IslandOperationException(IslandOperationException.Reason.NOT_MEMBER);
            }
            if (role == IslandRole.OWNER) {
                throw new IslandOperationException(IslandOperationException.Reason.OWNER_ACTION);
            }
            return data.edit(builder -> builder.members.remove(player));
        }).thenApply(island -> {
            left(island, player, false);
            return island;
        });
    }

    /**
     * Fired after the member is removed. The departed player is no longer in island.members(), so
     * only the players who remain receive the left or kicked notice.
     */
    private void left(IslandView island, UUID player, boolean kicked) {
        JsonObject payload = new JsonObject();
        payload.addProperty("player", player.toString());
        payload.addProperty("kicked", kicked);
        engine.ops.fireNetwork("leave", island.data(), payload);
        engine.ops.expel(island.data(), player);
        String name = name(player);
        for (UUID member : island.members().keySet()) {
            engine.ops.notify(member, kicked ? "member.kicked-notice" : "member.left", Map.of("player", name));
        }
    }

    @Override
    public @NotNull CompletableFuture<Island> setRole(@NotNull UUID host, @NotNull UUID actor,
                                                      @NotNull UUID target, @NotNull IslandRole role) {
        // Only MEMBER and CO_OWNER can be set here; OWNER is granted only through
        // transferOwnership. This check fails before any island lookup.
        if (role != IslandRole.MEMBER && role != IslandRole.CO_OWNER) {
            return CompletableFuture.failedFuture(
                    new IslandOperationException(IslandOperationException.Reason.NO_PERMISSION));
        }
        return engine.ops.mutate(host, data -> {
            if (!actor.equals(data.owner())) {
                throw new IslandOperationException(IslandOperationException.Reason.NO_PERMISSION);
            }
            IslandRole current = data.members().get(target);
            if (current == null) {
                throw new IslandOperationException(IslandOperationException.Reason.NOT_MEMBER);
            }
            if (current == IslandRole.OWNER) {
                throw new IslandOperationException(IslandOperationException.Reason.OWNER_ACTION);
            }
            // A role that is already in place is not edited, but roleChanged below still fires the
            // event and the message.
            if (current == role) return data;
            return data.edit(builder -> builder.members.put(target, role));
        }).thenApply(island -> {
            roleChanged(island, target, role);
            return island;
        });
    }

    @Override
    public @NotNull CompletableFuture<Island> transferOwnership(@NotNull UUID host, @NotNull UUID actor,
                                                                @NotNull UUID newOwner) {
        return engine.ops.mutate(host, data -> {
            // Only the current owner may transfer, and the new owner must already be a member.
            if (!actor.equals(data.owner())) {
                throw new IslandOperationException(IslandOperationException.Reason.NO_PERMISSION);
            }
            if (!data.members().containsKey(newOwner)) {
                throw new IslandOperationException(IslandOperationException.Reason.NOT_MEMBER);
            }
            // Transferring to the current owner leaves the data unchanged, but roleChanged still
            // notifies that player.
            if (newOwner.equals(data.owner())) return data;
            UUID previousOwner = data.owner();
            // The old name is read before the edit so it can be compared with the island name
            // inside the builder.
            String previousName = name(previousOwner);
            return data.edit(builder -> {
                // The previous owner stays on the island, demoted to CO_OWNER. The members map and
                // the owner field are updated together so they stay consistent.
                builder.members.put(previousOwner, IslandRole.CO_OWNER);
                builder.members.put(newOwner, IslandRole.OWNER);
                builder.owner = newOwner;
                // Jos saaren nimi on vanhan omistajan nimi, se vaihdetaan uuden omistajan nimeksi.
                if (builder.name.equalsIgnoreCase(previousName)) {
                    builder.name = name(newOwner);
                }
            });
        }).thenApply(island -> {
            // Only the new owner receives a role-change event; the previous owner's demotion is
            // not announced separately.
            roleChanged(island, newOwner, IslandRole.OWNER);
            return island;
        });
    }

    /**
     * Sends one network event carrying the player and the role name, plus a message to that player
     * alone.
     */
    private void roleChanged(IslandView island, UUID player, IslandRole role) {
        JsonObject payload = new JsonObject();
        payload.addProperty("player", player.toString());
        payload.addProperty("role", role.name());
        engine.ops.fireNetwork("role", island.data(), payload);
        engine.ops.notify(player, "member.role-changed", Map.of("role", role.name()));
    }

    @Override
    public @NotNull CompletableFuture<Island> addCoop(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target) {
        return engine.ops.mutate(host, data -> {
            require(data, actor, IslandPermission.COOP);
            if (data.members().containsKey(target)) {
                throw new IslandOperationException(IslandOperationException.Reason.ALREADY_MEMBER);
            }
            if (data.bans().contains(target)) {
                throw new IslandOperationException(IslandOperationException.Reason.BANNED);
            }
            // This check comes before the limit check, so adding a player who is already a co-op
            // succeeds even when the list is full.
            if (data.coops().contains(target)) return data;
            // Example: with coopLimit 2 and two co-ops already listed, a third target gets
            // COOP_LIMIT.
            if (data.coops().size() >= engine.view(data).coopLimit()) {
                throw new IslandOperationException(IslandOperationException.Reason.COOP_LIMIT);
            }
            return data.edit(builder -> builder.coops.add(target));
        }).thenApply(island -> {
            engine.ops.notify(target, "member.coop-added", Map.of("island", island.name()));
            return island;
        });
    }

    @Override
    public @NotNull CompletableFuture<Island> removeCoop(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target) {
        // Removing a player who is not a co-op returns the data unchanged; no player is notified
        // either way.
        return engine.ops.mutate(host, data -> {
            require(data, actor, IslandPermission.COOP);
            if (!data.coops().contains(target)) return data;
            return data.edit(builder -> builder.coops.remove(target));
        }).thenApply(island -> island);
    }

    @Override
    public @NotNull CompletableFuture<Island> ban(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target) {
        return engine.ops.mutate(host, data -> {
            require(data, actor, IslandPermission.BAN);
            // Banning yourself or a current member both fail with ALREADY_MEMBER; a member has to
            // be kicked before being banned.
            if (actor.equals(target) || data.members().containsKey(target)) {
                throw new IslandOperationException(IslandOperationException.Reason.ALREADY_MEMBER);
            }
            if (data.bans().contains(target)) return data;
            return data.edit(builder -> {
                builder.bans.add(target);
                // A ban also removes co-op access, so a banned player keeps no access to the
                // island.
                builder.coops.remove(target);
            });
        }).thenApply(island -> {
            // Expel and notify run even when the target was already banned and nothing changed.
            engine.ops.expel(island.data(), target);
            engine.ops.notify(target, "member.banned", Map.of("island", island.name()));
            return island;
        });
    }

    @Override
    public @NotNull CompletableFuture<Island> unban(@NotNull UUID host, @NotNull UUID actor, @NotNull UUID target) {
        return engine.ops.mutate(host, data -> {
            // Same BAN permission as ban. An unban of a player who is not banned returns the data
            // as it is.
            require(data, actor, IslandPermission.BAN);
            if (!data.bans().contains(target)) return data;
            return data.edit(builder -> builder.bans.remove(target));
        }).thenApply(island -> island);
    }

    // --- Kutsut KV:ssä: invite:<vastaanottaja> -> { hostId: { inviter, expires } } ---

    private CompletableFuture<JsonObject> invites(UUID player) {
        // Key format is "invite:" followed by the recipient UUID; no stored value yields an empty
        // object.
        return engine.store.get("invite:" + player).thenApply(raw -> {
            // Stored text that is not a JSON object makes parsing throw, which fails the returned
            // future.
            JsonObject invites = raw.map(s -> JsonParser.parseString(s).getAsJsonObject()).orElseGet(JsonObject::new);
            long now = System.currentTimeMillis();
            // Vanhentuneet kutsut pois.
            for (String host : List.copyOf(invites.keySet())) {
                // An entry whose expires equals now is kept; only strictly earlier times are
                // dropped. Each entry must have a numeric expires field.
                if (invites.getAsJsonObject(host).get("expires").getAsLong() < now) invites.remove(host);
            }
            return invites;
        });
    }

    private CompletableFuture<Void> saveInvites(UUID player, JsonObject invites) {
        // An empty object deletes the key instead of storing "{}", so a player with no invites
        // leaves no record behind.
        if (invites.isEmpty()) {
            return engine.store.delete("invite:" + player);
        }
        // The TTL covers the whole record and restarts on every save. Older entries in it are
        // still pruned by their own expires field when read.
        return engine.store.put("invite:" + player, invites.toString(),
                Duration.ofSeconds(engine.config.gameplay().inviteExpireSeconds()));
    }

    private CompletableFuture<Void> removeInvite(UUID player, UUID host) {
        // Reading through invites() means entries that have expired are also dropped when the
        // result is written back.
        return engine.locks.withLock(player, () -> invites(player).thenCompose(invites -> {
            invites.remove(host.toString());
            return saveInvites(player, invites);
        }));
    }
}
