/*
 * Implements the /island command: it sends each player's subcommand either to a plug-in supplied
 * IslandSubcommand or to a built-in handler, and it also provides tab completion. Handlers first
 * resolve the sender's game mode with currentMode. Island lookups and changes go through the
 * engine as CompletableFutures, and every completion goes back through main so replies and menus
 * run on the server thread. Custom subcommands live in a map guarded by this object's monitor, so
 * registration, dispatch and completion can run on different threads. Per-player mode choices are
 * kept in a concurrent map that refresh prunes after the engine's modes change.
 */
package com.renlaza.speawaysdk.island.internal.command;

import com.renlaza.speawaysdk.island.api.Island;
import com.renlaza.speawaysdk.island.api.IslandCommands;
import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.IslandTemplate;
import com.renlaza.speawaysdk.island.api.TeleportResult;
import com.renlaza.speawaysdk.island.internal.IslandEngine;
import com.renlaza.speawaysdk.island.internal.IslandMessages;
import com.renlaza.speawaysdk.island.internal.IslandView;
import com.renlaza.speawaysdk.island.internal.RegisteredMode;
import com.renlaza.speawaysdk.island.internal.gui.IslandMenus;
import com.renlaza.speawaysdk.island.internal.model.IslandData;
import com.renlaza.speawaysdk.lang.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IslandCommand extends Command implements IslandCommands {

    /**
     * Permission node checked by the admin subcommand and by tab completion before offering
     * "admin" or its actions.
     */
    public static final String ADMIN = "speawaysdk.island.admin";

    /**
     * Reserved first-argument names: register rejects a custom subcommand whose primary name is in
     * this list, and tab completion offers all of them (minus "admin" without permission).
     */
    private static final List<String> BUILT_IN = List.of(
            "help", "create", "home", "go", "sethome", "visit", "invite", "accept", "deny", "kick", "leave",
            "promote", "demote", "transfer", "coop", "uncoop", "ban", "unban", "members", "settings", "upgrades",
            "tasks", "top", "level", "lock", "unlock", "delete", "reset", "mode", "info", "admin");
    /**
     * Subcommands whose second argument is a player name, so tab completion suggests online player
     * names for them.
     */
    private static final List<String> PLAYER_ARG = List.of(
            "visit", "invite", "accept", "deny", "kick", "promote", "demote", "transfer", "coop", "uncoop", "ban",
            "unban", "info");

    private final IslandEngine         engine;
    private final IslandMessages       messages;
    private final IslandMenus          menus;
    /**
     * Keys are lower-cased primary names and aliases, each pointing at its subcommand instance;
     * insertion order sets the order of completion suggestions. Every access is synchronized on
     * this.
     */
    private final Map<String, IslandCommands.IslandSubcommand> custom =
            new LinkedHashMap<>();
    /**
     * Player UUID to the mode id chosen with /island mode. currentMode uses it only when the
     * player's world is not tied to a mode.
     */
    private final Map<UUID, String>    selectedMode = new ConcurrentHashMap<>();

    public IslandCommand(@NotNull IslandEngine engine, @NotNull List<String> aliases) {
        super("island", "Island commands", "/island help", aliases);
        this.engine = engine;
        this.messages = engine.messages();
        // The menus get a back-reference to this command, so the menu helper is built after the
        // engine fields are set.
        this.menus = new IslandMenus(engine, this);
    }

    /**
     * Registers under the "speawaysdk" fallback prefix, then resends the command tree to online
     * players so their clients see /island without relogging.
     */
    public void register() {
        Bukkit.getCommandMap().register("speawaysdk", this);
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
    }

    /**
     * Command.unregister alone leaves entries in the known-commands map. So every key still
     * pointing at this instance is removed (the plain label, the prefixed label and aliases). The
     * entry set is copied first so removal does not disturb the iteration.
     */
    public void unregister() {
        CommandMap map = Bukkit.getCommandMap();
        unregister(map);
        Map<String, Command> known = map.getKnownCommands();
        for (Map.Entry<String, Command> entry : List.copyOf(known.entrySet())) {
            if (entry.getValue() == this) {
                known.remove(entry.getKey());
            }
        }
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
    }

    /**
     * Drops stored selections whose mode id no longer resolves in the engine, so a player who
     * picked a since-removed mode falls back to the world or default mode.
     */
    public void refresh() {
        selectedMode.entrySet().removeIf(e -> engine.mode(e.getValue()).isEmpty());
    }

    public @NotNull IslandMenus menus() {
        return menus;
    }

    @Override
    public synchronized void register(@NotNull IslandCommands.IslandSubcommand subcommand) {
        String name = subcommand.name().toLowerCase(Locale.ROOT);
        if (BUILT_IN.contains(name) || custom.containsKey(name)) {
            throw new IllegalStateException("/island " + name + " already exists");
        }
        custom.put(name, subcommand);
        for (String alias : subcommand.aliases()) {
            custom.putIfAbsent(alias.toLowerCase(Locale.ROOT), subcommand);
        }
    }

    @Override
    public synchronized void unregister(@NotNull String name) {
        IslandCommands.IslandSubcommand removed =
                custom.remove(name.toLowerCase(Locale.ROOT));
        if (removed == null) {
            return;
        }
        custom.values().removeIf(value -> value == removed);
    }

    /**
     * Resolution order: a mode bound to the player's current world wins, then a still-registered
     * /island mode choice, then the first id from engine.gameModeIds(). It returns null only when
     * no mode is registered at all.
     */
    public @Nullable String currentMode(@NotNull Player player) {
        Optional<RegisteredMode> world = engine.modeByWorld(player.getWorld());
        if (world.isPresent()) {
            return world.get().id();
        }
        String selected = selectedMode.get(player.getUniqueId());
        if (selected != null && engine.mode(selected).isPresent()) {
            return selected;
        }
        List<String> modes = engine.gameModeIds();
        return modes.isEmpty() ? null : modes.get(0);
    }

    /**
     * Stores the id without checking it; mode() validates before calling this.
     */
    public void selectMode(@NotNull Player player, @NotNull String modeId) {
        selectedMode.put(player.getUniqueId(), modeId);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "command.players-only");
            return true;
        }
        String mode = currentMode(player);
        if (mode == null) {
            messages.send(player, "error.unknown-gamemode");
            return true;
        }
        // No arguments maps to the empty string, which opens the main or create menu. Only the
        // subcommand name is lower-cased; the remaining arguments keep their case.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        String[] rest = args.length <= 1 ? new String[0] : Arrays.copyOfRange(args, 1, args.length);

        IslandCommands.IslandSubcommand extra;
        // Only the map lookup holds the lock; the subcommand itself runs outside it, so a slow or
        // re-entrant subcommand cannot block registration.
        synchronized (this) {
            extra = custom.get(sub);
        }
        if (extra != null) {
            // An empty permission string means anyone may run the custom subcommand.
            if (extra.permission().isEmpty() || player.hasPermission(extra.permission())) {
                extra.execute(player, mode, rest);
            } else {
                messages.send(player, "error.no-permission");
            }
            return true;
        }

        switch (sub) {
            case "" -> open(player, mode);
            case "help" -> help(player, label);
            case "create" -> create(player, mode, rest.length > 0 ? rest[0] : null);
            case "home", "go" -> home(player, mode);
            // Most cases below chain the same helpers: target resolves the named player,
            // withIsland loads the sender's island in the current mode, and report turns the
            // resulting future into a success or error message.
            case "sethome" -> withIsland(player, mode, view ->
                    report(player, engine.apiFacade().setHome(player, view.id()), "home.set"));
            case "visit" -> target(player, rest, (uuid, name) -> visit(player, mode, uuid, name));
            case "invite" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().invite(view.id(), player.getUniqueId(), uuid),
                            "member.invite-sent", IslandMessages.p("player", name))));
            case "accept" -> accept(player, mode, rest);
            case "deny" -> deny(player, rest);
            case "kick" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().kick(view.id(), player.getUniqueId(), uuid),
                            "member.kick-done", IslandMessages.p("player", name))));
            // Leave and transfer are wrapped in menus.confirm, so the engine call is made only
            // from the runnable handed to the confirmation menu.
            case "leave" -> withIsland(player, mode, view ->
                    menus.confirm(player, "menu.confirm.leave", () -> report(player,
                            engine.memberOps().leave(view.id(), player.getUniqueId()), "member.left-self")));
            case "promote" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().setRole(view.id(), player.getUniqueId(), uuid,
                                    IslandRole.CO_OWNER), "member.promoted", IslandMessages.p("player", name))));
            case "demote" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().setRole(view.id(), player.getUniqueId(), uuid,
                                    IslandRole.MEMBER), "member.demoted", IslandMessages.p("player", name))));
            case "transfer" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> menus.confirm(player, "menu.confirm.transfer", () ->
                            report(player, engine.memberOps().transferOwnership(view.id(), player.getUniqueId(),
                                    uuid), "member.transferred", IslandMessages.p("player", name)))));
            case "coop" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().addCoop(view.id(), player.getUniqueId(), uuid),
                            "member.coop-done", IslandMessages.p("player", name))));
            case "uncoop" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().removeCoop(view.id(), player.getUniqueId(), uuid),
                            "member.uncoop-done", IslandMessages.p("player", name))));
            case "ban" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().ban(view.id(), player.getUniqueId(), uuid),
                            "member.ban-done", IslandMessages.p("player", name))));
            case "unban" -> target(player, rest, (uuid, name) ->
                    withIsland(player, mode, view -> report(player,
                            engine.memberOps().unban(view.id(), player.getUniqueId(), uuid),
                            "member.unban-done", IslandMessages.p("player", name))));
            case "members" -> withIsland(player, mode, view -> menus.members(player, view));
            case "settings" -> withIsland(player, mode, view -> menus.settings(player, view));
            case "upgrades" -> withIsland(player, mode, view -> menus.upgrades(player, view));
            case "tasks" -> withIsland(player, mode, view -> menus.tasks(player, view));
            case "top" -> menus.top(player, mode);
            case "level" -> withIsland(player, mode, view -> level(player, view));
            // One branch serves both words: withOpen receives true for "unlock" and false for
            // "lock", and the success key is chosen the same way.
            case "lock", "unlock" -> withIsland(player, mode, view -> report(player,
                    engine.apiFacade().updateSettings(view.id(), player.getUniqueId(),
                            settings -> settings.withOpen(sub.equals("unlock"))),
                    sub.equals("lock") ? "settings.locked" : "settings.unlocked"));
            case "delete" -> withIsland(player, mode, view -> {
                // Only the owner may delete; other roles are refused before any confirmation menu
                // opens.
                if (!view.owner().equals(player.getUniqueId())) {
                    messages.send(player, "error.no-permission");
                    return;
                }
                menus.confirm(player, "menu.confirm.delete", () ->
                        report(player, engine.apiFacade().deleteIsland(view.id()), "island.deleted"));
            });
            case "reset" -> withIsland(player, mode, view -> reset(player, view, rest));
            case "mode" -> mode(player, rest);
            case "info" -> info(player, mode, rest);
            case "admin" -> admin(player, mode, rest);
            default -> messages.send(player, "command.unknown", IslandMessages.p("label", label));
        }
        return true;
    }

    private void open(Player player, String mode) {
        // With an island in this mode the main menu opens; without one the create menu opens
        // instead.
        engine.ops().findOf(player.getUniqueId(), mode).whenComplete((found, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
            } else if (found.isPresent()) {
                menus.main(player, engine.view(found.get()));
            } else {
                menus.create(player, mode);
            }
        }));
    }

    private void help(Player player, String label) {
        // The literal <label> token is replaced with the label actually typed (an alias included)
        // before MiniMessage parsing.
        for (String line : messages.rawList("command.help")) {
            player.sendMessage(Palette.mini().deserialize(line.replace("<label>", label)));
        }
    }

    /**
     * With no template given and more than one template available, the player chooses in the
     * create menu. With exactly one, its id is used. An unknown id gets the unknown-template error
     * before anything is sent. Success is reported only after the teleport home that follows creation
     * also completes.
     */
    public void create(Player player, String mode, @Nullable String templateId) {
        RegisteredMode registered = engine.requireMode(mode);
        List<IslandTemplate> templates = registered.provider().templates();
        if (templateId == null && templates.size() > 1) {
            menus.create(player, mode);
            return;
        }
        String id = templateId == null ? templates.get(0).id() : templateId;
        if (registered.template(id).isEmpty()) {
            messages.send(player, "error.unknown-template");
            return;
        }
        messages.send(player, "island.creating");
        engine.apiFacade().createIsland(player, mode, id)
                .thenCompose(view -> engine.apiFacade().teleportHome(player, mode))
                .whenComplete((result, error) -> main(() -> {
                    if (error != null) {
                        messages.sendError(player, error);
                    } else {
                        messages.send(player, "island.created");
                    }
                }));
    }

    public void home(Player player, String mode) {
        engine.apiFacade().teleportHome(player, mode).whenComplete((result, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
            } else if (result == TeleportResult.TELEPORTED) {
                messages.send(player, "teleport.home");
            }
        }));
    }

    private void visit(Player player, String mode, UUID owner, String name) {
        // An owner with no island in this mode becomes a NOT_FOUND exception inside the chain. It
        // reaches whenComplete as the error and goes through sendError like any other failure.
        engine.ops().findOf(owner, mode).thenCompose(found -> {
            IslandData data = found.orElseThrow(() ->
                    new IslandOperationException(
                            IslandOperationException.Reason.NOT_FOUND));
            return engine.apiFacade().visit(player, data.id());
        }).whenComplete((result, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
            } else if (result == TeleportResult.TELEPORTED) {
                messages.send(player, "teleport.visit", IslandMessages.p("player", name));
            }
        }));
    }

    /**
     * After joining, the player is sent home in the joined island's own mode, which may differ
     * from the current one. thenApply hands the joined island on, so the reply names it. A failed
     * teleport is still reported as an error, even though the join already happened.
     */
    private void accept(Player player, String mode, String[] rest) {
        engine.memberOps().pendingInvites(player.getUniqueId()).thenCompose(invites -> {
            Island island = pick(invites, rest);
            if (island == null) {
                throw new IslandOperationException(
                        IslandOperationException.Reason.NO_INVITE);
            }
            return engine.memberOps().acceptInvite(player.getUniqueId(), island.id())
                    .thenCompose(joined -> engine.apiFacade().teleportHome(player, joined.gameModeId())
                            .thenApply(result -> joined));
        }).whenComplete((joined, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
            } else {
                messages.send(player, "member.accepted", IslandMessages.p("island", joined.name()));
            }
        }));
    }

    private void deny(Player player, String[] rest) {
        engine.memberOps().pendingInvites(player.getUniqueId()).thenCompose(invites -> {
            Island island = pick(invites, rest);
            if (island == null) {
                throw new IslandOperationException(
                        IslandOperationException.Reason.NO_INVITE);
            }
            return engine.memberOps().denyInvite(player.getUniqueId(), island.id());
        }).whenComplete((result, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
            } else {
                messages.send(player, "member.denied");
            }
        }));
    }

    /**
     * Picks which invite to act on. No invites gives null. With no argument, a lone invite is
     * chosen, but two or more give null so the caller throws NO_INVITE. With an argument, the
     * first invite whose island name matches it ignoring case is chosen, for example "myisle"
     * matches "MyIsle".
     */
    private static @Nullable Island pick(List<Island> invites, String[] rest) {
        if (invites.isEmpty()) {
            return null;
        }
        if (rest.length == 0) {
            return invites.size() == 1 ? invites.get(0) : null;
        }
        String name = rest[0];
        return invites.stream().filter(i -> i.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void level(Player player, IslandView view) {
        UUID who = player.getUniqueId();
        // The owner is always allowed; anyone else needs the LEVEL permission for their role in
        // the island settings.
        if (!view.owner().equals(who)
                && !view.settings().allows(IslandPermission.LEVEL, view.roleOf(who))) {
            messages.send(player, "error.no-permission");
            return;
        }
        messages.send(player, "level.calculating");
        engine.ops().recalculate(view.id(), true).whenComplete((data, error) -> main(() -> {
            if (error != null) {
                IslandOperationException op =
                        IslandOperationException.unwrap(error);
                // A cooldown gets its own message, and the exception's message text fills the
                // seconds placeholder; every other failure goes through sendError.
                if (op.reason() == IslandOperationException.Reason.COOLDOWN) {
                    messages.send(player, "error.cooldown", IslandMessages.p("seconds", op.getMessage()));
                } else {
                    messages.sendError(player, error);
                }
            } else {
                messages.send(player, "level.result", IslandMessages.p("level", data.level()),
                        IslandMessages.p("points", data.points()));
            }
        }));
    }

    private void reset(Player player, IslandView view, String[] rest) {
        if (!view.owner().equals(player.getUniqueId())) {
            messages.send(player, "error.no-permission");
            return;
        }
        // The template default and the check use the island's own mode, not the sender's current
        // one. With no argument the mode provider's first template is used.
        RegisteredMode mode = engine.requireMode(view.gameModeId());
        String templateId = rest.length > 0 ? rest[0] : mode.provider().templates().get(0).id();
        if (mode.template(templateId).isEmpty()) {
            messages.send(player, "error.unknown-template");
            return;
        }
        // The reset and the following teleport home start only from the confirmation runnable, and
        // "island.reset" is sent only after both finish.
        menus.confirm(player, "menu.confirm.reset", () -> {
            messages.send(player, "island.resetting");
            engine.apiFacade().resetIsland(view.id(), templateId)
                    .thenCompose(v -> engine.apiFacade().teleportHome(player, v.gameModeId()))
                    .whenComplete((result, error) -> main(() -> {
                        if (error != null) {
                            messages.sendError(player, error);
                        } else {
                            messages.send(player, "island.reset");
                        }
                    }));
        });
    }

    /**
     * Without an argument, lists the registered mode ids. With one, it is lower-cased and must
     * resolve in the engine before it is stored as the player's choice.
     */
    private void mode(Player player, String[] rest) {
        if (rest.length == 0) {
            messages.send(player, "mode.list", IslandMessages.p("modes", String.join(", ", engine.gameModeIds())));
            return;
        }
        String mode = rest[0].toLowerCase(Locale.ROOT);
        if (engine.mode(mode).isEmpty()) {
            messages.send(player, "error.unknown-gamemode");
            return;
        }
        selectMode(player, mode);
        messages.send(player, "mode.selected", IslandMessages.p("mode", mode));
    }

    /**
     * With a name argument, looks up that player's island in the sender's current mode. The name
     * must be in the server's offline-player cache, otherwise the lookup is not attempted.
     */
    private void info(Player player, String mode, String[] rest) {
        CompletableFuture<Optional<IslandData>> future;
        if (rest.length > 0) {
            OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(rest[0]);
            if (target == null) {
                messages.send(player, "error.player-not-found");
                return;
            }
            future = engine.ops().findOf(target.getUniqueId(), mode);
        } else {
            future = engine.ops().findOf(player.getUniqueId(), mode);
        }
        future.whenComplete((found, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
                return;
            }
            if (found.isEmpty()) {
                messages.send(player, "error.not-found");
                return;
            }
            IslandView view = engine.view(found.get());
            // Every member key is rendered with name(), so members without a known name show an
            // 8-character UUID prefix.
            String members = view.members().keySet().stream()
                    .map(IslandCommand::name)
                    .collect(Collectors.joining(", "));
            for (String line : messages.rawList("island.info")) {
                player.sendMessage(Palette.mini().deserialize(line,
                        IslandMessages.p("name", view.name()),
                        IslandMessages.p("owner", name(view.owner())),
                        IslandMessages.p("level", view.level()),
                        IslandMessages.p("points", view.points()),
                        IslandMessages.p("members", members),
                        IslandMessages.p("limit", view.memberLimit()),
                        IslandMessages.p("radius", view.protectionRadius()),
                        IslandMessages.p("server", view.hostServer()),
                        IslandMessages.p("mode", view.gameModeId())));
            }
        }));
    }

    /**
     * Argument layout after "admin": rest[0] is the action and rest[1] the target player. For
     * reset, rest[2] is an optional template. For upgrade, rest[2] is the upgrade id and rest[3]
     * the level. For example, "/island admin upgrade somePlayer size 3" sets upgrade "size" to 3.
     */
    private void admin(Player player, String mode, String[] rest) {
        if (!player.hasPermission(ADMIN)) {
            messages.send(player, "error.no-permission");
            return;
        }
        if (rest.length < 2) {
            messages.send(player, "command.admin-usage");
            return;
        }
        String action = rest[0].toLowerCase(Locale.ROOT);
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(rest[1]);
        if (target == null) {
            messages.send(player, "error.player-not-found");
            return;
        }
        // The island is looked up in the admin's current mode. A lookup error and a missing island
        // both produce "error.not-found" rather than the error's own message.
        engine.ops().findOf(target.getUniqueId(), mode).whenComplete((found, error) -> main(() -> {
            if (error != null || found.isEmpty()) {
                messages.send(player, "error.not-found");
                return;
            }
            IslandData data = found.get();
            switch (action) {
                // The admin is sent through the visit path, not the island owner.
                case "tp" -> report(player, engine.apiFacade().visit(player, data.id()), "teleport.admin");
                case "delete" -> menus.confirm(player, "menu.confirm.delete", () ->
                        report(player, engine.apiFacade().deleteIsland(data.id()), "island.deleted"));
                case "reset" -> {
                    // Unlike the player reset, the template is not checked here and no
                    // confirmation menu is shown.
                    String templateId = rest.length > 2 ? rest[2]
                            : engine.requireMode(data.gameModeId()).provider().templates().get(0).id();
                    report(player, engine.apiFacade().resetIsland(data.id(), templateId), "island.reset");
                }
                // The second recalculate argument is false here, whereas the player /island level
                // passes true.
                case "level" -> report(player, engine.ops().recalculate(data.id(), false), "level.admin-done");
                case "upgrade" -> {
                    if (rest.length < 4) {
                        messages.send(player, "command.admin-usage");
                        return;
                    }
                    int level;
                    try {
                        // A level that is not an integer is treated like missing arguments and
                        // shows the usage message.
                        level = Integer.parseInt(rest[3]);
                    } catch (NumberFormatException invalid) {
                        messages.send(player, "command.admin-usage");
                        return;
                    }
                    report(player, engine.upgradeOps().setLevel(data.id(), rest[2], level), "upgrade.admin-set");
                }
                default -> messages.send(player, "command.admin-usage");
            }
        }));
    }

    /**
     * Shared lookup of the sender's own island in the given mode. The action runs on the server
     * thread with a fresh view and only when an island exists; otherwise the player gets the
     * no-island or error message.
     */
    private void withIsland(Player player, String mode, Consumer<IslandView> action) {
        engine.ops().findOf(player.getUniqueId(), mode).whenComplete((found, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
            } else if (found.isEmpty()) {
                messages.send(player, "error.no-island");
            } else {
                action.accept(engine.view(found.get()));
            }
        }));
    }

    /**
     * Resolves rest[0] through the offline-player cache only, so unseen names fail without a
     * blocking lookup. The reply uses the cached name and falls back to the typed text when the
     * cache has no name.
     */
    private void target(Player player, String[] rest, BiConsumer<UUID, String> action) {
        if (rest.length == 0) {
            messages.send(player, "command.need-player");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(rest[0]);
        if (target == null) {
            messages.send(player, "error.player-not-found");
            return;
        }
        action.accept(target.getUniqueId(), target.getName() == null ? rest[0] : target.getName());
    }

    /**
     * Generic completion reporter: any failure goes to sendError and success sends the given key
     * with its placeholders. It is public so callers outside this class can reuse it.
     */
    public void report(Player player, CompletableFuture<?> future, String success, TagResolver... tags) {
        future.whenComplete((result, error) -> main(() -> {
            if (error != null) {
                messages.sendError(player, error);
            } else {
                messages.send(player, success, tags);
            }
        }));
    }

    // Runs the task on the server thread; skipped once the plugin is disabled.
    private void main(Runnable task) {
        // Already on the server thread the task runs at once. Off it, the task is scheduled for
        // the next tick; once the plugin is disabled it is dropped, since scheduling would fail.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else if (engine.plugin().isEnabled()) {
            Bukkit.getScheduler().runTask(engine.plugin(), task);
        }
    }

    /**
     * Falls back to the first 8 characters of the UUID string, its first hyphen-free group, when
     * the server has no name for that player.
     */
    static String name(UUID uuid) {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null ? uuid.toString().substring(0, 8) : name;
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias,
                                             @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        // First argument: built-in names, then custom names and aliases the player may use, all
        // filtered by the typed prefix.
        if (args.length == 1) {
            List<String> all = new ArrayList<>(BUILT_IN);
            if (!player.hasPermission(ADMIN)) {
                all.remove("admin");
            }
            synchronized (this) {
                custom.forEach((name, subcommand) -> {
                    if (subcommand.permission().isEmpty() || player.hasPermission(subcommand.permission())) {
                        all.add(name);
                    }
                });
            }
            return filter(all, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        IslandCommands.IslandSubcommand extra;
        synchronized (this) {
            extra = custom.get(sub);
        }
        // Custom subcommands complete their own arguments and receive everything after the
        // subcommand name.
        if (extra != null) {
            return extra.complete(player, Arrays.copyOfRange(args, 1, args.length));
        }
        if (args.length == 2 && PLAYER_ARG.contains(sub)) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && sub.equals("mode")) {
            return filter(engine.gameModeIds(), args[1]);
        }
        // Template suggestions come from the sender's current mode, and none are offered when no
        // mode is registered.
        if (args.length == 2 && (sub.equals("create") || sub.equals("reset"))) {
            String mode = currentMode(player);
            if (mode == null) {
                return List.of();
            }
            return filter(engine.requireMode(mode).provider().templates().stream()
                    .map(IslandTemplate::id).toList(), args[1]);
        }
        // Admin completion is offered only with the admin permission: actions at the second
        // position, online player names at the third.
        if (sub.equals("admin") && player.hasPermission(ADMIN)) {
            if (args.length == 2) {
                return filter(List.of("tp", "delete", "reset", "level", "upgrade"), args[1]);
            }
            if (args.length == 3) {
                return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[2]);
            }
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps input order; an empty prefix returns every value.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
