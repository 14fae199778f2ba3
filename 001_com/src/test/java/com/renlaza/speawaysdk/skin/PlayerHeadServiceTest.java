/*
 * Checks the texture lookups of RenlazaSDK.playerHeads() on a SkinHost server that talks to a
 * local MojangServer, which counts requests per path. Each test starts its own host, and texture()
 * waits at most five seconds for the returned future. The tests cover reuse of looked-up textures,
 * and empty results for unknown, invalid, rate-limited, malformed or slow answers. They also cover
 * textures kept from a joining player's profile and written to a cache file on stop, and asking
 * SkinsRestorer only while that plug-in is enabled.
 */
package com.renlaza.speawaysdk.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlaza.speawaysdk.RenlazaSDK;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import net.skinsrestorer.api.SkinsRestorerPlugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.mojang.MojangServer;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

class PlayerHeadServiceTest {
    /**
     * The skin image given to every player registered with the MojangServer.
     */
    private static final BufferedImage SKIN = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);

    @TempDir
    Path dir;
    /**
     * JUnit builds a new test instance per test, so each test gets its own MojangServer with
     * request counts starting from zero, closed in stop().
     */
    private final MojangServer mojang = MojangServer.start();
    private PaperServer server;

    @AfterEach
    void stop() {
        // server is still null if a test fails before SkinHost.start returns.
        if (server != null) server.stop();
        mojang.close();
    }

    private static Optional<String> texture(String name, UUID id) throws Exception {
        return RenlazaSDK.playerHeads().textureValue(name, id).get(5, TimeUnit.SECONDS);
    }

    @Test
    void knownPlayersGetTheirSessionTexturesOnceFromMojang() throws Exception {
        UUID online = UUID.randomUUID();
        mojang.player("Alex", UUID.randomUUID(), "a1", SKIN).player("Vee", online, "b2", SKIN);
        server = SkinHost.start(dir, mojang);

        // An offline-mode id is looked up by name first; an online-mode (v4) id goes straight to the session service.
        assertEquals(Optional.of(mojang.texturesValue("Alex")), texture("Alex", PaperServer.offlineUuid("Alex")));
        assertEquals(Optional.of(mojang.texturesValue("Vee")), texture("Vee", online));
        assertEquals(Optional.of(mojang.texturesValue("Alex")), texture("Alex", PaperServer.offlineUuid("Alex")));
        // Three lookups cost one name request and two session requests. Alex's second lookup makes
        // no request, and Vee's online-mode id skips the name lookup.
        assertEquals(1, mojang.requests("/users/profiles/minecraft/"));
        assertEquals(2, mojang.requests("/session/minecraft/profile/"));
        // The value is Base64 JSON; decoded, it holds the skin URL built from the texture id b2
        // registered for Vee.
        String json = new String(Base64.getDecoder().decode(texture("Vee", online).orElseThrow()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/b2\"}"), json);
    }

    @Test
    void unknownRateLimitedMalformedOrSlowAnswersGiveNoTexture() throws Exception {
        mojang.player("Rita", UUID.randomUUID(), "r", SKIN).player("Mal", UUID.randomUUID(), "m", SKIN)
                .player("Slow", UUID.randomUUID(), "s", SKIN);
        server = SkinHost.start(dir, mojang);

        assertEquals(Optional.empty(), texture("Nobody", PaperServer.offlineUuid("Nobody")));
        assertEquals(Optional.empty(), texture("Ghost", UUID.randomUUID()));
        // A name with a space gives no texture.
        assertEquals(Optional.empty(), texture("Bad Name", PaperServer.offlineUuid("Bad Name")));
        mojang.rateLimit(true);
        assertEquals(Optional.empty(), texture("Rita", PaperServer.offlineUuid("Rita")));
        mojang.rateLimit(false);
        mojang.malformed(true);
        assertEquals(Optional.empty(), texture("Mal", PaperServer.offlineUuid("Mal")));
        mojang.malformed(false);
        // Answers are delayed by 1.5 s, and the lookup must give up with an empty result in under
        // 1.4 s.
        mojang.delay(1_500);
        long start = System.nanoTime();
        assertEquals(Optional.empty(), texture("Slow", PaperServer.offlineUuid("Slow")));
        assertTrue(System.nanoTime() - start < 1_400_000_000L, "gave up after max-wait-seconds");
    }

    @Test
    void joinWarmupKeepsTheSessionSkinSoALaterLookupMakesNoRequest() throws Exception {
        server = SkinHost.start(dir, mojang);
        PaperPlayer player = server.join("Warm");
        // The texture value from the joined profile; the later lookup must return it without any
        // request.
        String joined = player.getPlayerProfile().getProperties().iterator().next().getValue();
        server.quit(player);

        assertEquals(Optional.of(joined), texture("Warm", player.getUniqueId()));
        assertEquals(0, mojang.requests("/users/") + mojang.requests("/session/"));
        // Stopping the server writes the cache file, which then holds an entry of the player's id,
        // a space and the joined value.
        server.stop();
        assertTrue(Files.readString(dir.resolve("plugins/RenlazaSDK/cache/skins.txt")).contains(player.getUniqueId() + " " + joined));
    }

    @Test
    void skinsRestorerIsAskedOnlyWhileItIsEnabled() throws Exception {
        server = SkinHost.start(dir, mojang);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        SkinsRestorerPlugin skinsRestorer = (SkinsRestorerPlugin) server.loadPlugin(
                new PluginDescriptionFile("SkinsRestorer", "15.0", SkinsRestorerPlugin.class.getName()), getClass().getClassLoader());
        skinsRestorer.setSkin(first, "sr-first", "sig");
        skinsRestorer.setSkin(second, "sr-second", "sig");

        // SkinsRestorer is loaded but not yet enabled, so its stored skin is not used and the
        // result is empty.
        assertEquals(Optional.empty(), texture("First", first));
        server.enable(skinsRestorer);
        assertEquals(Optional.of("sr-first"), texture("First", first));
        server.disable(skinsRestorer);
        // After disable, the stored skin for second is ignored too, so the enabled state is
        // checked on each lookup.
        assertEquals(Optional.empty(), texture("Second", second));
    }
}
