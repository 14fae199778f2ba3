/*
 * Tests the EFFECT action handler on a player who joined a fresh server. Valid payloads name an
 * effect type, optionally followed by ";level", and give a 30-second effect. Each malformed
 * payload adds exactly one warning through the callback and applies nothing, without throwing.
 */
package com.renlaza.speawaysdk.action;

import static org.junit.jupiter.api.Assertions.*;

import com.renlaza.speawaysdk.action.handler.EffectActionHandler;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;

/** The EFFECT action as a consumer calls it: new EffectActionHandler().execute(player, payload, ctx). */
class EffectActionHandlerTest {
    @TempDir Path dir;
    PaperServer server;
    PaperPlayer p;
    final ConfigActionHandler handler = new EffectActionHandler();
    final List<String> warnings = new ArrayList<>();

    @BeforeEach
    void start() {
        server = PaperServer.start(dir);
        p = server.join("Steve");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void appliesTheEffectForThirtySeconds() {
        assertEquals("EFFECT", handler.identifier());
        handler.execute(p, "speed;2", warnings::add);
        handler.execute(p, "minecraft:jump_boost", warnings::add);
        handler.execute(p, " HASTE ;0", warnings::add);
        // "speed;2" ends as amplifier 1, one below the level, with 600 ticks (30 seconds at 20
        // ticks a second) and the ambient, particle and icon flags all true. The bare namespaced
        // name and " HASTE ;0", which is trimmed and upper-case, both give amplifier 0.
        assertEquals(new PotionEffect(PotionEffectType.SPEED, 600, 1, true, true, true), p.getPotionEffect(PotionEffectType.SPEED));
        assertEquals(0, p.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        assertEquals(0, p.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertEquals(List.of(), warnings);
    }

    @Test
    void badPayloadsWarnAndApplyNothing() {
        // Each payload must add exactly one warning, so warnings 3 and 6 belong to
        // "minecraft:nope" and "speed;x". Reordering this list breaks the two message checks below
        // it.
        for (String payload : List.of("", " ;2", "nope;1", "minecraft:nope", "foo:bar;1", "night vision", "speed;x")) {
            int before = warnings.size();
            assertDoesNotThrow(() -> handler.execute(p, payload, warnings::add), payload);
            assertEquals(before + 1, warnings.size(), payload);
        }
        assertTrue(warnings.get(3).startsWith("Invalid potion effect type"), warnings.get(3));
        assertTrue(warnings.get(6).startsWith("Invalid potion effect level"), warnings.get(6));
        assertEquals(List.of(), List.copyOf(p.getActivePotionEffects()));
    }
}
