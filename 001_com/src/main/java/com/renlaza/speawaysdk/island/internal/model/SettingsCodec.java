/*
 * Turns island settings into the text stored in the settings column and back: a JSON object with
 * the open and pvp flags and the permission overrides by name. Text that cannot be read gives the
 * fallback, and an override naming an unknown permission or role is skipped.
 */
package com.renlaza.speawaysdk.island.internal.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlaza.speawaysdk.island.api.IslandPermission;
import com.renlaza.speawaysdk.island.api.IslandRole;
import com.renlaza.speawaysdk.island.api.IslandSettings;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SettingsCodec {

    private SettingsCodec() {
    }

    public static @NotNull String encode(@NotNull IslandSettings settings) {
        JsonObject json = new JsonObject();
        json.addProperty("open", settings.open());
        json.addProperty("pvp", settings.pvp());
        JsonObject permissions = new JsonObject();
        settings.permissions().forEach((permission, role) -> permissions.addProperty(permission.name(), role.name()));
        json.add("permissions", permissions);
        return json.toString();
    }

    public static @NotNull IslandSettings decode(@Nullable String text, @NotNull IslandSettings fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            Map<IslandPermission, IslandRole> permissions = new EnumMap<>(IslandPermission.class);
            if (json.has("permissions")) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("permissions").entrySet()) {
                    try {
                        permissions.put(IslandPermission.valueOf(entry.getKey()),
                                IslandRole.valueOf(entry.getValue().getAsString()));
                    } catch (IllegalArgumentException unknown) {
                        // A permission or role this version does not know is left out.
                    }
                }
            }
            return new IslandSettings(json.get("open").getAsBoolean(), json.get("pvp").getAsBoolean(), permissions);
        } catch (RuntimeException unreadable) {
            return fallback;
        }
    }
}
