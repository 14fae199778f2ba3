/*
 * Collects namespaced texture ids that sit outside the vanilla block/ and item/ folders, from the
 * textures objects of the pack's model JSON files and from an optional extra list of ids. Each id
 * is kept only when its PNG exists in the builder. The survivors are appended as "single" sources
 * to the blocks atlas JSON, merged into any atlas file already in the pack. nexoTextureIds and
 * collect walk parsed YAML on their own and yield plain id strings of the form apply's extra list
 * accepts.
 */
package com.renlaza.speawaysdk.assets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.resourcepack.impl.DefaultResourcePackBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * Adds every non-vanilla texture referenced by the pack's models (plus any extra texture ids given) that
 * exists in the pack to the {@code minecraft:blocks} atlas. Textures under {@code block/} and {@code item/}
 * are left out.
 */
final class AtlasSupplement {
    /**
     * Pack-relative path of the atlas file that apply reads, merges and writes back.
     */
    static final String BLOCKS_ATLAS = "assets/minecraft/atlases/blocks.json";

    private AtlasSupplement() {
        throw new AssertionError("AtlasSupplement is a static utility");
    }

    /**
     * Considers only textures referenced by model files.
     */
    static int apply(DefaultResourcePackBuilder builder, Logger logger) {
        return apply(builder, logger, List.of());
    }

    /** Also considers the given texture ids (e.g. ones inlined in Nexo item YAML). */
    static int apply(DefaultResourcePackBuilder builder, Logger logger, Collection<String> nexoTextureIds) {
        // The LinkedHashSet drops duplicates and keeps first-seen order: extra ids come first,
        // then model references in entryPaths order, which fixes the order of appended sources.
        Set<String> textures = new LinkedHashSet<>();
        for (String texture : nexoTextureIds) {
            String atlas = outsideVanillaAtlas(texture);
            // texturePath turns "renlaza:gui/frame" into "assets/renlaza/textures/gui/frame.png",
            // so ids whose PNG is not in the pack are never added to the atlas.
            if (atlas != null && builder.entry(texturePath(atlas)) != null) {
                textures.add(atlas);
            }
        }
        for (String modelPath : builder.entryPaths()) {
            // A path such as "assets/foo/models/item/x.json" passes; the namespace must be one
            // path segment.
            if (!modelPath.endsWith(".json") || !modelPath.matches("assets/[^/]+/models/.+")) {
                continue;
            }
            byte[] bytes = builder.entry(modelPath);
            if (bytes == null) {
                continue;
            }
            try {
                JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                // Models without a textures object, for example ones that only name a parent, add
                // nothing.
                if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("textures")
                        || !parsed.getAsJsonObject().get("textures").isJsonObject()) {
                    continue;
                }
                JsonObject modelTextures = parsed.getAsJsonObject().getAsJsonObject("textures");
                for (Map.Entry<String, JsonElement> texture : modelTextures.entrySet()) {
                    // Nested objects or arrays as texture values are skipped; primitives are read
                    // as strings.
                    if (!texture.getValue().isJsonPrimitive()) {
                        continue;
                    }
                    String atlas = outsideVanillaAtlas(texture.getValue().getAsString());
                    if (atlas != null && builder.entry(texturePath(atlas)) != null) {
                        textures.add(atlas);
                    }
                }
            } catch (RuntimeException e) {
                logger.fine("[Assets] Skipping unreadable model " + modelPath + ": " + e.getMessage());
            }
        }
        // With no candidates the atlas file is neither created nor touched.
        if (textures.isEmpty()) {
            return 0;
        }

        JsonObject atlas = existingAtlas(builder, logger);
        // An existing sources array is extended in place, keeping its entries and their order.
        JsonArray sources = atlas.has("sources") && atlas.get("sources").isJsonArray()
                ? atlas.getAsJsonArray("sources") : new JsonArray();
        Set<String> present = new LinkedHashSet<>();
        for (JsonElement source : sources) {
            if (source.isJsonObject() && source.getAsJsonObject().has("resource")) {
                present.add(source.getAsJsonObject().get("resource").getAsString());
            }
        }
        List<String> added = new ArrayList<>();
        for (String texture : textures) {
            // Set.add returns false for ids already present, so only new ids are appended and
            // counted; the return value can be 0 even though the atlas is rewritten below.
            if (present.add(texture)) {
                JsonObject source = new JsonObject();
                source.addProperty("type", "single");
                source.addProperty("resource", texture);
                sources.add(source);
                added.add(texture);
            }
        }
        atlas.add("sources", sources);
        // Runs whenever any candidate was found, even if every one was already present.
        builder.addFile(BLOCKS_ATLAS, atlas.toString().getBytes(StandardCharsets.UTF_8));
        logger.fine("[Assets] Added " + added.size() + " texture(s) to the blocks atlas: " + added);
        return added.size();
    }

    /** Texture ids inlined as the value of a {@code texture}/{@code textures} key. */
    static List<String> nexoTextureIds(String yaml) {
        List<String> ids = new ArrayList<>();
        try {
            // Starts outside any texture key, so strings count only once a texture or textures key
            // lies above them.
            collect(new Yaml().load(yaml), false, ids);
        } catch (RuntimeException ignored) {
            // Unparsable YAML yields no ids.
        }
        return ids;
    }

    private static void collect(Object node, boolean inTexture, List<String> ids) {
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // The flag is inherited downward, so {pack: {textures: ["a.png", " b "]}} yields
                // ["a", "b"].
                collect(entry.getValue(), inTexture || key.equals("texture") || key.equals("textures"), ids);
            }
        } else if (node instanceof List<?> items) {
            for (Object item : items) {
                collect(item, inTexture, ids);
            }
        } else if (inTexture && node instanceof String text && !text.isBlank()) {
            String trimmed = text.trim();
            // Only a lowercase ".png" suffix is stripped, after trimming.
            ids.add(trimmed.endsWith(".png") ? trimmed.substring(0, trimmed.length() - 4) : trimmed);
        }
    }

    // Returns the namespaced id of a texture outside the vanilla block/ and item/ folders,
    // or null for blank references and #refs.
    static String outsideVanillaAtlas(String textureReference) {
        // A "#" value is a reference to another texture variable in the model, not a texture id.
        if (textureReference == null || textureReference.isBlank() || textureReference.startsWith("#")) {
            return null;
        }
        // "gui/x" becomes "minecraft:gui/x", "renlaza:gui/frame" is kept as is, and "block/stone"
        // or "minecraft:item/stick" yields null.
        String resource = textureReference.contains(":") ? textureReference : "minecraft:" + textureReference;
        String path = resource.substring(resource.indexOf(':') + 1);
        return path.startsWith("block/") || path.startsWith("item/") ? null : resource;
    }

    /**
     * Relies on a colon being present, which outsideVanillaAtlas always ensures.
     */
    private static String texturePath(String resource) {
        int colon = resource.indexOf(':');
        return "assets/" + resource.substring(0, colon) + "/textures/" + resource.substring(colon + 1) + ".png";
    }

    /**
     * Yields an empty object when the atlas is missing, is not a JSON object, or cannot be parsed;
     * only the parse failure logs a warning.
     */
    private static JsonObject existingAtlas(DefaultResourcePackBuilder builder, Logger logger) {
        byte[] bytes = builder.entry(BLOCKS_ATLAS);
        if (bytes != null) {
            try {
                JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) {
                    return parsed.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                logger.warning("[Assets] " + BLOCKS_ATLAS + " in the pack is not valid JSON; replacing it.");
            }
        }
        return new JsonObject();
    }
}
