/*
 * The island engine's texts: one YAML file per language under the islands folder's messages
 * folder, copied from the plug-in jar when absent (English when the jar has no file for the
 * language). Nested keys are read as dotted keys; a value is a line or a list of lines in
 * MiniMessage. A missing key shows as the key itself. Operation failures are sent as the
 * error.<reason> text of their reason.
 */
package com.renlaza.speawaysdk.island.internal;

import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.lang.Palette;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

public final class IslandMessages {

    private final Map<String, Object> values;
    private final Logger logger;

    private IslandMessages(Map<String, Object> values, Logger logger) {
        this.values = values;
        this.logger = logger;
    }

    public static @NotNull IslandMessages load(@NotNull JavaPlugin plugin, @NotNull Path islandsDir,
                                               @NotNull String language) {
        Path file = islandsDir.resolve("messages").resolve(language + ".yml");
        try {
            if (!Files.exists(file)) {
                InputStream bundled = plugin.getResource("islands/messages/" + language + ".yml");
                if (bundled == null) {
                    // No text for this language in the jar: English is used.
                    file = islandsDir.resolve("messages").resolve("en.yml");
                    bundled = Files.exists(file) ? null : plugin.getResource("islands/messages/en.yml");
                }
                if (bundled != null) {
                    try (InputStream in = bundled) {
                        Files.createDirectories(file.getParent());
                        Files.copy(in, file);
                    }
                }
            }
            Map<String, Object> values = new HashMap<>();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Object root = new Yaml().load(reader);
                if (root instanceof Map<?, ?> map) flatten("", map, values);
            }
            return new IslandMessages(values, plugin.getLogger());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read island messages " + file, e);
        }
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> into) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> nested) {
                flatten(key + ".", nested, into);
            } else if (entry.getValue() instanceof List<?> list) {
                List<String> lines = new ArrayList<>();
                list.forEach(line -> lines.add(String.valueOf(line)));
                into.put(key, List.copyOf(lines));
            } else if (entry.getValue() != null) {
                into.put(key, String.valueOf(entry.getValue()));
            }
        }
    }

    /** A placeholder whose value is shown as it is. */
    public static @NotNull TagResolver p(@NotNull String name, @NotNull String value) {
        return Placeholder.unparsed(name, value);
    }

    public static @NotNull TagResolver p(@NotNull String name, long value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** The text of a key; a list gives its lines joined by new lines. */
    public @NotNull String raw(@NotNull String key) {
        Object value = values.get(key);
        if (value instanceof List<?> list) {
            return String.join("\n", rawList(key));
        }
        return value == null ? key : (String) value;
    }

    public @NotNull List<String> rawList(@NotNull String key) {
        Object value = values.get(key);
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            list.forEach(line -> lines.add((String) line));
            return lines;
        }
        return List.of(value == null ? key : (String) value);
    }

    public @NotNull Component component(@NotNull String key, @NotNull TagResolver... placeholders) {
        return Palette.mini().deserialize(raw(key), placeholders);
    }

    public @NotNull List<Component> components(@NotNull String key, @NotNull TagResolver... placeholders) {
        List<Component> lines = new ArrayList<>();
        for (String line : rawList(key)) {
            lines.add(Palette.mini().deserialize(line, placeholders));
        }
        return lines;
    }

    /** Sends every line of the key. */
    public void send(@NotNull CommandSender sender, @NotNull String key, @NotNull TagResolver... placeholders) {
        components(key, placeholders).forEach(sender::sendMessage);
    }

    /** Sends the error text of the failure's reason; its detail fills the detail and seconds placeholders. */
    public void sendError(@NotNull CommandSender sender, @NotNull Throwable error) {
        IslandOperationException cause = IslandOperationException.unwrap(error);
        if (cause.reason() == IslandOperationException.Reason.INTERNAL) {
            logger.log(Level.WARNING, "Island operation failed", error);
        }
        String detail = cause.getMessage() == null ? "" : cause.getMessage();
        send(sender, "error." + cause.reason().name().toLowerCase(Locale.ROOT).replace('_', '-'),
                p("detail", detail), p("seconds", detail));
    }
}
