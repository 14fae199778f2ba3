/*
 * Tests how CanvasHeads turns a player into an 8×8 grid of ARGB face pixels. Offline players go
 * through MojangServer's profile and texture paths, and online players use the textures property
 * they joined with. Results are kept in memory and in a cache file under the plugin folder. Each
 * test starts a fresh MojangServer and then SkinHost.start on the temp folder, and counts requests
 * by path to show what was answered from cache.
 */
package com.renlaza.speawaysdk.canvas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlaza.speawaysdk.skin.SkinHost;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import com.destroystokyo.paper.profile.ProfileProperty;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.mojang.MojangServer;
import standin.paper.PaperProfile;
import standin.paper.PaperServer;

class CanvasHeadsTest {
    /**
     * The record components are named after the accessor methods, so the generated getName and
     * getUniqueId serve as the OfflinePlayer methods; the player is always reported offline, with
     * no Player.
     */
    private record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
    }

    @TempDir
    Path dir;
    private final MojangServer mojang = MojangServer.start();
    private PaperServer server;

    @AfterEach
    void stop() {
        // The server is null when a test fails before starting it, so only a started server is
        // stopped.
        if (server != null) server.stop();
        mojang.close();
    }

    /** Face 0xFF112233, overlay column 0 opaque red, column 1 alpha 128 (not drawn), column 2 alpha 129 (drawn). */
    private static BufferedImage skin() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 8; y < 16; y++) {
            for (int x = 8; x < 16; x++) image.setRGB(x, y, 0xFF112233);
            image.setRGB(40, y, 0xFFFF0000);
            image.setRGB(41, y, 0x8000FF00);
            image.setRGB(42, y, 0x810000FF);
        }
        return image;
    }

    @Test
    void offlineFacesComeFromTheHeadServiceAndTheTextureHostAndAreSavedOnStop() throws Exception {
        UUID id = UUID.randomUUID();
        mojang.player("Facer", id, "face1", skin());
        server = SkinHost.start(dir, mojang);

        int[][] face = CanvasHeads.face(new Offline("Facer", id)).get(10, TimeUnit.SECONDS);
        // In each row, column 0 takes the opaque overlay and column 1 keeps the face colour
        // 0xFF112233. Column 2 shows the alpha-129 overlay colour raised to alpha 0xFF, and
        // columns 3 to 7 have no overlay.
        for (int[] row : face) {
            assertArrayEquals(new int[] {0xFFFF0000, 0xFF112233, 0xFF0000FF, 0xFF112233, 0xFF112233, 0xFF112233, 0xFF112233, 0xFF112233}, row);
        }
        // now answers synchronously with the same cached grid, and the texture path was hit only
        // once across both calls.
        assertArrayEquals(face, CanvasHeads.now(new Offline("Facer", id)));
        assertEquals(1, mojang.requests("/texture/face1"));

        // A failed lookup answers Steve and is not asked again within the retry window.
        Offline unknown = new Offline("Unknown", UUID.randomUUID());
        assertArrayEquals(CanvasHeads.steve(), CanvasHeads.face(unknown).get(10, TimeUnit.SECONDS));
        assertArrayEquals(CanvasHeads.steve(), CanvasHeads.face(unknown).get(10, TimeUnit.SECONDS));
        // The profile lookup path uses the UUID with its hyphens removed.
        assertEquals(1, mojang.requests("/session/minecraft/profile/" + unknown.getUniqueId().toString().replace("-", "")));

        server.stop();
        List<String> saved = Files.readAllLines(dir.resolve("plugins/RenlazaSDK/cache/canvas-faces.txt"));
        // Texture lines are 'T', the texture id and 64 pixels of 8 hex digits each, which makes 8
        // prefix characters plus 512 hex characters; they begin with the first row's overlay, face
        // and overlay pixels.
        assertTrue(saved.stream().anyMatch(l -> l.startsWith("T face1 ffff0000ff112233ff0000ff") && l.length() == 8 + 512), saved::toString);
        // Player lines map a UUID to a texture id, followed by further fields.
        assertTrue(saved.stream().anyMatch(l -> l.startsWith("P " + id + " face1 ")), saved::toString);
    }

    @Test
    void onlineFacesUseTheWornTexture() throws Exception {
        mojang.player("Worn", UUID.randomUUID(), "worn1", skin());
        server = SkinHost.start(dir, mojang);
        UUID id = UUID.randomUUID();
        // The joined player's UUID differs from the one registered with MojangServer, and its
        // textures property points at worn1, so the face can only come from that property.
        var player = server.join("Worn", id, Locale.US, new ProfileProperty("textures",
                PaperProfile.texturesValue(id, "Worn", mojang.url() + "/texture/worn1")), null);

        assertEquals(0xFFFF0000, CanvasHeads.face(player).get(10, TimeUnit.SECONDS)[0][0]);
        // A player wearing a texture causes no name or session lookups.
        assertEquals(0, mojang.requests("/users/") + mojang.requests("/session/"));
    }

    @Test
    void theFaceCacheFileIsReadBackOnStart() throws Exception {
        Offline player = new Offline("Cached", UUID.randomUUID());
        // A nameless player's line comes last: its lookup makes no request, and once its face shows the file is read.
        Offline last = new Offline(null, UUID.randomUUID());
        Path cache = dir.resolve("plugins/RenlazaSDK/cache/canvas-faces.txt");
        Files.createDirectories(cache.getParent());
        long now = System.currentTimeMillis();
        // The cache holds one texture line of 64 identical pixels and two player lines naming it,
        // each stamped with the current time in milliseconds.
        Files.writeString(cache, "T cached1 " + "ff00ff00".repeat(64) + "\nP " + player.getUniqueId() + " cached1 " + now
                + "\nP " + last.getUniqueId() + " cached1 " + now + "\n");
        server = SkinHost.start(dir, mojang);

        // Polls every 10 ms for up to 5 seconds.
        long end = now + 5_000;
        while (CanvasHeads.now(last)[0][0] != 0xFF00FF00 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(0xFF00FF00, CanvasHeads.now(player)[3][3]);
        // No request was recorded under the root path, so both players were answered from the
        // file.
        assertEquals(0, mojang.requests("/"));
    }
}
