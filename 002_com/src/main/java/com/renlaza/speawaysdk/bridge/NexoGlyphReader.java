/*
 * Turns the Nexo plugin's glyph catalogue into a JSON array using reflection only. read locates
 * the plugin, resolves its main class through that plugin's own class loader, and walks
 * instance(), fontManager() and glyphs(). It hands each glyph to describe, which calls the glyph's
 * getters by name. Any reflective, runtime or linkage failure ends the walk and returns what was
 * built so far, and the warned flag keeps that failure to one log entry per reader.
 */
package com.renlaza.speawaysdk.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Reads every glyph Nexo has loaded, so a proxy can build a meaning-to-glyph map from one
 * place instead of duplicating every glyph definition in its own config.
 *
 * <p>Everything here is reflection, so that there is no compile-time dependency on Nexo: the
 * entry point is {@code NexoPlugin.instance()} and the catalogue is {@code FontManager.glyphs()}.
 * Every call is wrapped so that an unrecognised Nexo degrades to an empty list plus one
 * warning, never to a crash.
 */
final class NexoGlyphReader {

    private final Logger logger;
    /**
     * Set on the first failure and never reset, so later failures stay silent for the life of this
     * reader.
     */
    private boolean warned;

    NexoGlyphReader(Logger logger) {
        this.logger = logger;
    }

    /**
     * Every loaded glyph as {@code {id, font, chars, placeholders[]}}; empty when Nexo is
     * missing, disabled or could not be read.
     */
    JsonArray read() {
        JsonArray out = new JsonArray();

        Plugin nexo = Bukkit.getPluginManager().getPlugin("Nexo");
        // An absent or disabled plugin yields an empty array without any warning.
        if (nexo == null || !nexo.isEnabled()) {
            return out;
        }

        try {
            // Resolving through the plugin's own class loader lets the lookup find its classes
            // even where this class's loader cannot.
            Class<?> pluginClass = Class.forName("com.nexomc.nexo.NexoPlugin", true, nexo.getClass().getClassLoader());
            Object instance = pluginClass.getMethod("instance").invoke(null);
            Object fontManager = instance.getClass().getMethod("fontManager").invoke(instance);
            @SuppressWarnings("unchecked")
            Collection<Object> glyphs = (Collection<Object>) fontManager.getClass()
                    .getMethod("glyphs").invoke(fontManager);

            for (Object glyph : glyphs) {
                out.add(describe(glyph));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Glyphs already added before the failure stay in the returned array.
            if (!warned) {
                warned = true;
                logger.log(Level.WARNING,
                        "Could not read Nexo glyphs for the proxy bridge; this Nexo version may not be supported.", e);
            }
        }
        return out;
    }

    private static JsonObject describe(Object glyph) throws ReflectiveOperationException {
        Class<?> type = glyph.getClass();
        JsonObject object = new JsonObject();
        // A getter returning something other than a String throws ClassCastException, which read
        // catches as a RuntimeException.
        object.addProperty("id", (String) call(type, glyph, "getId"));

        Object font = call(type, glyph, "getFont");
        // A Key font is written as its namespaced string; anything else goes through
        // String.valueOf, so a null font becomes "null".
        object.addProperty("font", font instanceof Key key ? key.asString() : String.valueOf(font));
        object.addProperty("chars", (String) call(type, glyph, "getFormattedUnicodes"));

        JsonArray placeholders = new JsonArray();
        Object holders = call(type, glyph, "getPlaceholders");
        // A value that is not a List leaves the array empty; list entries are stringified one by
        // one.
        if (holders instanceof List<?> list) {
            list.forEach(it -> placeholders.add(String.valueOf(it)));
        }
        object.add("placeholders", placeholders);

        return object;
    }

    private static Object call(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        // Only public no-argument methods are found; a missing one throws NoSuchMethodException,
        // which read catches.
        return type.getMethod(name).invoke(target);
    }
}
