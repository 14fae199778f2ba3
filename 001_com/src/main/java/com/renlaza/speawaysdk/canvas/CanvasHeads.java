/*
 * Keeps an 8x8 ARGB face, indexed [y][x], for each player, so a Canvas can draw heads without
 * blocking. A request first checks the skin an online player wears and the in-memory caches.
 * Otherwise it starts at most one background fetch per player, through the head service or the
 * texture host. Meanwhile it serves the remembered face or Steve. Results fill three shared maps:
 * pixels per texture id, the texture each player was last seen wearing, and recent failures. Every
 * change schedules one coalesced save, and install reads that file back on the next start.
 */
package com.renlaza.speawaysdk.canvas;

import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.RenlazaSDK;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// The 8x8 faces drawn for player heads on a Canvas.
///
/// Faces load off the main thread and are cached per texture, and the
/// texture each player wears is remembered on disk, so a face shows up
/// instantly next session, and for offline players too.
public final class CanvasHeads {

    private CanvasHeads() {}

    /// How long a remembered face is trusted before it gets refreshed against
    /// the live skin, so a leaderboard reflects a face within 12 hours.
    public static final long REFRESH_MS = 43_200_000;
    /// How long a failed lookup sits out before getting retried.
    private static final long RETRY_MS = 300_000;

    /**
     * The texture id a player was last seen wearing, and the epoch milliseconds when that was
     * confirmed; `face` compares the time against `REFRESH_MS`.
     */
    private record Worn(String texture, long checked) {}

    /**
     * What a fetch produced: the texture id it resolved and the face pixels for it. A fetch
     * returns null instead when it fails.
     */
    private record Loaded(String texture, int[][] pixels) {}

    /// The 8x8 face of each texture id, overlay included.
    private static final Map<String, int[][]> TEXTURES = new ConcurrentHashMap<>();
    /// Which texture every player currently wears, and when it was confirmed.
    ///
    /// The confirmation timestamp decides whether a remembered face needs
    /// refreshing, so a leaderboard reflects a face within half a day.
    private static final Map<UUID, Worn> WORN = new ConcurrentHashMap<>();
    /// Tried and failed, so a missing skin is asked once per retry window, not every render.
    private static final Map<UUID, Long> FAILED = new ConcurrentHashMap<>();
    /// In-flight, so the same profile is fetched by one caller while the rest wait.
    private static final Map<UUID, CompletableFuture<int[][]>> LOADING = new ConcurrentHashMap<>();

    /**
     * Three daemon threads run the disk read, every fetch and every save. Daemon threads do not
     * keep the JVM alive at shutdown, and a blocking wait in `viaService` only ties up one of the
     * three.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3, run -> {
        final var thread = new Thread(run, "RenlazaSDK-canvas-heads");
        thread.setDaemon(true);
        return thread;
    });

    /// A coalesced mark that the cache has unsaved work, so many new
    /// faces in a short time cost one write rather than one each.
    private static final AtomicBoolean SAVE_PENDING = new AtomicBoolean();

    /// Where the learned textures outlive a restart, so a face shows up
    /// at once instead of being re-fetched every boot.
    private static volatile @Nullable Path file;
    /// The texture host faces are downloaded from, as skins.yml names it.
    private static volatile String texturesBase = "https://textures.minecraft.net";

    /**
     * Sets `owner` and `file` before anything else runs, because `scheduleSave` does nothing while
     * `file` is null and the loggers use `owner`. The disk read fills the maps with `putIfAbsent`,
     * so anything learned in memory before it finishes is kept over the saved copy.
     */
    public static void install(final @NotNull Plugin plugin, final @NotNull String texturesBase) {
        owner = plugin;
        CanvasHeads.texturesBase = texturesBase;
        final var path = plugin.getDataFolder().toPath().resolve("cache").resolve("canvas-faces.txt");
        file = path;

        IO.execute(() -> load(path));

        Bukkit.getPluginManager().registerEvents(new Listener() {

            // At MONITOR priority this runs after other handlers, and it only starts the fetch so
            // the face is ready by the time a Canvas draws it.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onJoin(final @NotNull PlayerJoinEvent event) {
                face(event.getPlayer());
            }

        }, plugin);

        // Players already online when this installs get their faces loaded too.
        for (final var player : Bukkit.getOnlinePlayers()) face(player);
    }

    /**
     * Read only to reach a logger; before `install` runs, read and save errors go unreported.
     */
    private static volatile @Nullable Plugin owner;

    /// The 8x8 face of a player, or the remembered face or Steve while the
    /// current one loads. Never blocks.
    public static int @NotNull [] @NotNull [] now(final @NotNull OfflinePlayer player) {
        // `known` is read before `face` runs. When `face` has just switched the record to a new
        // texture, this call still returns the previously remembered face, and the new one shows
        // on the next call.
        final var known = known(player.getUniqueId());
        final var future = face(player);

        if (known != null) return known;

        // `getNow` yields the face only if the future is already complete, for example a cache hit
        // or a fetch that has finished; otherwise Steve is drawn for this frame.
        return future.getNow(steve());
    }

    /// The face of a player, completed at once when it is known and loaded
    /// in the background otherwise.
    public static @NotNull CompletableFuture<int[][]> face(final @NotNull OfflinePlayer player) {
        final var uuid = player.getUniqueId();
        final var now = System.currentTimeMillis();
        final var live = onlineTexture(player);
        final var worn = WORN.get(uuid);
        final var known = worn == null ? null : TEXTURES.get(worn.texture());

        if (live != null) {
            final var pixels = TEXTURES.get(live);

            if (pixels != null) {
                // The live texture is already known: only the record of who
                // wears it needs confirming.
                if (worn == null || !worn.texture().equals(live) || now - worn.checked() > REFRESH_MS) {
                    WORN.put(uuid, new Worn(live, now));
                    scheduleSave();
                }

                return CompletableFuture.completedFuture(pixels);
            }

            // The new texture is fetched either way; the old face is served meanwhile.
            final var future = load(uuid, () -> download(live));
            return known != null ? CompletableFuture.completedFuture(known) : future;
        }

        if (known != null) {
            // Offline, and asked again once it has stayed out of date for long
            // enough that the live skin is worth one request.
            if (now - worn.checked() > REFRESH_MS) load(uuid, () -> viaService(player));
            return CompletableFuture.completedFuture(known);
        }

        final var failed = FAILED.get(uuid);
        // A lookup that failed less than `RETRY_MS` ago gets Steve without a request. For example,
        // a failure at time t answers Steve at t+60000 and is retried at t+300001.
        if (failed != null && now - failed < RETRY_MS) return CompletableFuture.completedFuture(steve());

        return load(uuid, () -> viaService(player));
    }

    /// The face of the texture a player is known to wear, if its pixels are known.
    private static @Nullable int[][] known(final UUID uuid) {
        final var worn = WORN.get(uuid);
        return worn == null ? null : TEXTURES.get(worn.texture());
    }

    /// Loading off the main thread, one request for the same player at a time.
    private static CompletableFuture<int[][]> load(
        final UUID uuid, final Supplier<@Nullable Loaded> source
    ) {
        // The plain `get` is a fast path. `putIfAbsent` then settles a race, so only the caller
        // whose future was stored schedules work and the others join it.
        final var waiting = LOADING.get(uuid);
        if (waiting != null) return waiting;

        final var pending = new CompletableFuture<int[][]>();
        final var joined = LOADING.putIfAbsent(uuid, pending);
        if (joined != null) return joined;

        IO.execute(() -> {
            int[][] pixels;

            try {
                final var loaded = source.get();

                if (loaded == null) {
                    // A failed lookup is stamped for the retry window, and the caller still gets
                    // the remembered face when there is one, Steve otherwise.
                    FAILED.put(uuid, System.currentTimeMillis());
                    pixels = Optional.ofNullable(known(uuid)).orElse(steve());
                } else {
                    // The direct download carries the texture, never the player,
                    // so the record still has to be written here.
                    TEXTURES.put(loaded.texture(), loaded.pixels());
                    WORN.put(uuid, new Worn(loaded.texture(), System.currentTimeMillis()));
                    FAILED.remove(uuid);
                    scheduleSave();

                    pixels = loaded.pixels();
                }
            } catch (final RuntimeException error) {
                pixels = steve();
            }

            // The two-argument remove clears only this request's entry, and it happens before
            // completion so a later call can start a fresh fetch.
            LOADING.remove(uuid, pending);
            pending.complete(pixels);
        });

        return pending;
    }

    /// The texture id of an online player's skin, or `null` when the player
    /// is offline or has no skin.
    private static @Nullable String onlineTexture(final OfflinePlayer player) {
        // Answered from the profile Bukkit already holds for an online player,
        // with no base64 to decode.
        final var online = player.getPlayer();
        if (online == null) return null;

        try {
            final var skin = online.getPlayerProfile().getTextures().getSkin();
            return skin == null ? null : textureId(skin.toString());
        } catch (final Exception error) {
            return null;
        }
    }


    /// The skin of a player who is not online, looked up through the SDK's
    /// player head service.
    private static @Nullable Loaded viaService(final OfflinePlayer player) {
        final var name = player.getName();
        if (name == null || name.isBlank()) return null;

        try {
            final var encoded = RenlazaSDK.playerHeads().textureValue(name, player.getUniqueId())
                .get(8, TimeUnit.SECONDS)
                .orElse(null);
            if (encoded == null) return null;

            final var json = JsonParser.parseString(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8))
                .getAsJsonObject();
            final var url = json.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();

            // The texture id at the end of the url keys the cache, so two
            // players with one skin share their pixels.
            final var texture = textureId(url);
            final var pixels = TEXTURES.get(texture);
            return pixels != null ? new Loaded(texture, pixels) : download(texture);
        } catch (final Exception ignored) {
            return null;
        }
    }

    /// A texture id by its last path segment.
    private static String textureId(final String url) {
        final var slash = url.lastIndexOf('/');
        return slash >= 0 ? url.substring(slash + 1) : url;
    }

    /// Reads the faces saved by an earlier run.
    private static void load(final Path file) {
        if (!Files.isRegularFile(file)) return;

        try {
            for (final var line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                final var parts = line.split(" ");

                if (parts.length == 3 && parts[0].equals("T") && parts[2].length() == 512) {
                    final var pixels = new int[8][8];

                    for (var i = 0; i < 64; i++) {
                        // Parsed as a long, since an opaque ARGB value written as
                        // unsigned hex is out of int range.
                        pixels[i / 8][i % 8] = (int) Long.parseLong(parts[2].substring(i * 8, i * 8 + 8), 16);
                    }

                    TEXTURES.putIfAbsent(parts[1], pixels);
                } else if (parts.length == 4 && parts[0].equals("P")) {
                    WORN.putIfAbsent(UUID.fromString(parts[1]), new Worn(parts[2], Long.parseLong(parts[3])));
                }
            }
        } catch (final Exception exception) {
            final var log = owner;
            if (log != null) log.getLogger().warning("Could not read the canvas face cache: " + exception.getMessage());
        }
    }

    /// Writes the remembered faces to the disk now.
    public static void flush() {
        if (!TEXTURES.isEmpty()) save();
    }

    /**
     * The compare-and-set lets only the first change in a window schedule a save, 5 seconds later.
     * The flag is cleared before saving, so a change made during the write schedules another one.
     */
    private static void scheduleSave() {
        if (file == null || !SAVE_PENDING.compareAndSet(false, true)) return;

        CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS, IO).execute(() -> {
            SAVE_PENDING.set(false);
            save();
        });
    }

    /// A tmp file then an atomic move, so a crash during a save leaves the
    /// file already on the disk intact.
    private static synchronized void save() {
        final var file = CanvasHeads.file;
        if (file == null) return;

        final var lines = new ArrayList<String>(TEXTURES.size() + WORN.size());
        TEXTURES.forEach((texture, pixels) -> {
            final var hex = new StringBuilder(512);

            for (final var row : pixels) {
                // `%08x` prints a negative ARGB int as its 8-digit two's-complement hex, so every
                // face is exactly the 512 digits `load` checks for.
                for (final var argb : row) hex.append(String.format("%08x", argb));
            }

            lines.add("T " + texture + " " + hex);
        });
        WORN.forEach((uuid, worn) -> lines.add("P " + uuid + " " + worn.texture() + " " + worn.checked()));

        try {
            Files.createDirectories(file.getParent());

            final var tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            // On a file system that cannot move atomically, the move throws an `IOException`,
            // which is logged and leaves the old file in place.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException exception) {
            final var log = owner;
            if (log != null) log.getLogger().warning("Could not save the canvas face cache: " + exception.getMessage());
        }
    }

    /// The default Steve face, used while a face is unknown or failed to load.
    public static int @NotNull [] @NotNull [] steve() {
        final var hair = 0xFF2B1E0D;
        final var skin = 0xFFB4846D;

        final var pixels = new int[8][8];

        for (var y = 0; y < 8; y++) {
            for (var x = 0; x < 8; x++) {
                // Rows 0 and 1 are hair and the rest starts as skin; the fixed pixels below are
                // painted over that base.
                pixels[y][x] = y < 2 ? hair : skin;
            }
        }

        // Hair reaching down at both sides.
        pixels[2][0] = hair;
        pixels[2][7] = hair;

        pixels[4][1] = 0xFFFFFFFF;
        pixels[4][2] = 0xFF523D89;
        pixels[4][5] = 0xFF523D89;
        pixels[4][6] = 0xFFFFFFFF;

        pixels[5][3] = 0xFF9C6346;
        pixels[5][4] = 0xFF9C6346;

        pixels[6][2] = 0xFF6A4030;
        pixels[6][3] = 0xFF6A4030;
        pixels[6][4] = 0xFF6A4030;
        pixels[6][5] = 0xFF6A4030;

        return pixels;
    }

    /// The face of a skin texture, with the overlay drawn over the inner
    /// layer where the overlay is mostly opaque.
    private static @Nullable Loaded download(final String texture) {
        try {
            final var link = URI.create(texturesBase + "/texture/" + texture).toURL();
            final var connection = (HttpURLConnection) link.openConnection();
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);

            final BufferedImage image;
            try (final var stream = connection.getInputStream()) {
                image = ImageIO.read(stream);
            }

            // A texture narrower than 64 pixels is not a skin.
            if (image == null || image.getWidth() < 64) return null;

            final var pixels = new int[8][8];

            for (var y = 0; y < 8; y++) {
                for (var x = 0; x < 8; x++) {
                    // The inner layer is forced opaque, so a transparent pixel in it still draws
                    // as its colour.
                    final var inner = image.getRGB(8 + x, 8 + y) | 0xFF000000;
                    final var outer = image.getRGB(40 + x, 8 + y);

                    // A mostly transparent overlay pixel lets the inner face show.
                    pixels[y][x] = ((outer >>> 24) & 0xFF) > 128 ? outer | 0xFF000000 : inner;
                }
            }

            // Keyed by the texture id, so every player wearing this skin shares the entry.
            return new Loaded(texture, pixels);
        } catch (final Exception ignored) {
            return null;
        }
    }

}
