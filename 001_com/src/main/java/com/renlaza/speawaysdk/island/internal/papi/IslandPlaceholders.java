/*
 * Exposes island data to PlaceholderAPI templates without blocking. Player placeholders read only
 * the engine's cache, and a cache miss starts a background load whose result is ignored here.
 * Leaderboard placeholders read a local map that a repeating server task replaces from
 * engine.ops().top. register builds the expansion, registers it, and starts that task. unregister
 * cancels the task and removes the expansion.
 */
package com.renlaza.speawaysdk.island.internal.papi;

import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.LeaderboardEntry;
import com.renlaza.speawaysdk.island.internal.IslandEngine;
import com.renlaza.speawaysdk.island.internal.IslandView;
import com.renlaza.speawaysdk.island.internal.model.IslandData;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code island} PlaceholderAPI expansion. Every value is read from the
 * local cache, so templates evaluate in RAM; a miss kicks off a fire-and-forget
 * load and returns a blank.
 *
 * <ul>
 *   <li>{@code %island_name%} — the player's island name.</li>
 *   <li>{@code %island_members%}, {@code %island_limit%} — roster size / cap.</li>
 *   <li>{@code %island_level%}, {@code %island_points%} — cached scan results.</li>
 *   <li>{@code %island_radius%} — current protection radius.</li>
 *   <li>{@code %island_role%} — the player's role, translated.</li>
 *   <li>{@code %island_has%} — {@code true}/{@code false}.</li>
 *   <li>{@code %island_server%} — host server (grid installs).</li>
 *   <li>{@code %island_top_<mode>_<n>_<name|level|points>%} — cached leaderboard.</li>
 * </ul>
 * The player placeholders take an optional {@code _<mode>} suffix; without it
 * the first game mode is used.
 */
public final class IslandPlaceholders extends PlaceholderExpansion {
    private final IslandEngine engine;
    /**
     * Game-mode id mapped to its top 10 rows. Each refresh replaces the whole list. The map stays
     * empty until the first lookup completes, so until then every leaderboard placeholder renders
     * blank.
     */
    private final Map<String, List<LeaderboardEntry>> top = new ConcurrentHashMap<>();
    /**
     * Assigned only after register() returns, so unregister checks it for null.
     */
    private BukkitTask refresher;

    private IslandPlaceholders(IslandEngine engine) {
        this.engine = engine;
    }

    /**
     * Registers the expansion and starts the leaderboard refresher. The return
     * value is the handle to pass back to {@link #unregister}.
     */
    public static Object register(@NotNull IslandEngine engine) {
        IslandPlaceholders expansion = new IslandPlaceholders(engine);
        expansion.register();
        // The first refresh runs after 40 ticks and then every 1200 ticks, which is roughly 2
        // seconds and then every minute at 20 ticks per second.
        expansion.refresher = Bukkit.getScheduler().runTaskTimer(
                engine.plugin(),
                expansion::refreshTop,
                40L,
                1200L);
        return expansion;
    }

    /** Tears down a handle returned by {@link #register}. */
    public static void unregister(@NotNull Object handle) {
        // A handle of any other type is ignored.
        if (handle instanceof IslandPlaceholders expansion) {
            if (expansion.refresher != null) expansion.refresher.cancel();
            expansion.unregister();
        }
    }

    private void refreshTop() {
        for (String gameModeId : engine.gameModeIds()) {
            // The rows are stored whenever the lookup completes. A failed lookup leaves that
            // mode's previous rows in place.
            engine.ops().top(gameModeId, 10).thenAccept(rows -> top.put(gameModeId, rows));
        }
    }

    @Override
    public @NotNull String getIdentifier() {
        return "island";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Example Studio";
    }

    @Override
    public @NotNull String getVersion() {
        return "0.1.0";
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offline, @NotNull String params) {
        // Leaderboard keys are matched first, so the mode-suffix parsing below never sees them.
        if (params.startsWith("top_")) return top(params.substring(4));

        String resource = params;
        String gameModeId = null;
        // The first mode in gameModeIds order whose "_" + id ends the key wins. For example, with
        // mode skyblock, "level_skyblock" splits into resource "level" and mode "skyblock".
        for (String candidate : engine.gameModeIds()) {
            if (params.endsWith("_" + candidate)) {
                resource = params.substring(0, params.length() - candidate.length() - 1);
                gameModeId = candidate;
                break;
            }
        }
        // A key without a suffix uses the first mode. With no modes at all, every player
        // placeholder renders blank.
        if (gameModeId == null) {
            var modes = engine.gameModeIds();
            if (modes.isEmpty()) return "";
            gameModeId = modes.get(0);
        }
        if (offline == null) return "";

        Optional<IslandData> data = engine.ops().cachedOf(offline.getUniqueId(), gameModeId);
        // On a miss the load only warms the cache for the next render. "has" answers false at
        // once, and everything else renders blank.
        if (data.isEmpty()) {
            engine.ops().findOf(offline.getUniqueId(), gameModeId); // warm for the next call
            return resource.equals("has") ? "false" : "";
        }
        IslandView view = engine.view(data.get());
        return switch (resource) {
            case "name" -> view.name();
            case "members" -> String.valueOf(view.members().size());
            case "limit" -> String.valueOf(view.memberLimit());
            case "level" -> String.valueOf(view.level());
            case "points" -> String.valueOf(view.points());
            case "radius" -> String.valueOf(view.protectionRadius());
            // Builds a message key from the role constant, so a constant FOO_BAR is looked up as
            // "role.foo-bar".
            case "role" -> engine.messages().raw("role." + roleKey(view.roleOf(offline.getUniqueId())));
            case "has" -> "true";
            case "server" -> view.hostServer();
            // Returning null tells PlaceholderAPI the placeholder is unknown.
            default -> null;
        };
    }

    /**
     * Parses "<mode>_<n>_<field>" from the right, so a mode id containing underscores still works.
     * For example, "skyblock_3_points" gives field points, mode skyblock and rank 3, which reads
     * rows.get(2). Malformed keys return null. A rank outside the cached rows, or an unknown mode,
     * renders blank.
     */
    private @Nullable String top(String rest) {
        int split = rest.lastIndexOf('_');
        if (split < 0) return null;
        String field = rest.substring(split + 1);
        String head = rest.substring(0, split);
        int rankSplit = head.lastIndexOf('_');
        if (rankSplit < 0) return null;
        String gameModeId = head.substring(0, rankSplit);
        int rank;
        try {
            rank = Integer.parseInt(head.substring(rankSplit + 1));
        } catch (NumberFormatException ignored) {
            return null;
        }
        List<LeaderboardEntry> rows = top.getOrDefault(gameModeId, List.of());
        if (rank < 1 || rank > rows.size()) return "";
        LeaderboardEntry entry = rows.get(rank - 1);
        return switch (field) {
            case "name" -> entry.name();
            case "level" -> String.valueOf(entry.level());
            case "points" -> String.valueOf(entry.points());
            default -> null;
        };
    }

    private static String roleKey(IslandRole role) {
        return role.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
