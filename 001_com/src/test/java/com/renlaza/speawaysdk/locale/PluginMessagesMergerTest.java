/*
 * Loads a consumer plug-in from the classpath and merges its bundled locale/cfgtest messages into
 * message files on disk. With no file at the target, the bundled file is written unchanged. With
 * an existing file, the expected map shows the result. The edited farewell is kept, and greeting,
 * motd, prefix and menu.lore take the bundled values. join-message comes back as joinMessage, and
 * menu.title is added.
 */
package com.renlaza.speawaysdk.locale;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import standin.paper.PaperServer;

class PluginMessagesMergerTest {
    /** The consumer plug-in; its locale files are under locale/cfgtest and locale-previous/cfgtest. */
    public static class Consumer extends JavaPlugin {
    }

    @Test
    void mergesAndUpgradesUneditedTexts(@TempDir Path dir) throws Exception {
        PaperServer server = PaperServer.start(dir.resolve("server"));
        try {
            // Uses a PluginDescriptionFile built in code, so getResource reads the locale files
            // from the test classpath through Consumer's class loader.
            JavaPlugin plugin = server.getPluginManager().loadClasspathPlugin(
                    new PluginDescriptionFile("LocaleConsumer", "1.0", Consumer.class.getName()), Consumer.class.getClassLoader());
            Path fresh = dir.resolve("new/messages.yml");
            PluginMessagesMerger.mergeBundledIntoActiveAt(plugin, fresh, "cfgtest", "messages.yml", List.of(), List.of(), List.of());
            // The target's parent folder new does not exist beforehand, yet the file ends up byte
            // for byte equal to the bundled one.
            assertArrayEquals(plugin.getResource("locale/cfgtest/messages.yml").readAllBytes(), Files.readAllBytes(fresh));

            Path active = Files.writeString(dir.resolve("messages.yml"),
                    "prefix: ''\ngreeting: Hello\nfarewell: Later\njoin-message: Welcome\nmotd: Mine\nmenu:\n  lore: none\n");
            PluginMessagesMerger.mergeBundledIntoActive(plugin, dir, "cfgtest", "messages.yml", List.of("motd"), List.of("prefix"), List.of("menu.lore"));
            // The merge rewrites the file in place, so the assertion parses it back with SnakeYAML
            // and compares the whole tree, nested menu map included.
            assertEquals(Map.of("prefix", "<primary>[T]</primary> ", "greeting", "Hi there", "farewell", "Later", "joinMessage", "Welcome",
                    "motd", "New motd", "menu", Map.of("title", "Menu", "lore", List.of("one"))), new Yaml().load(Files.readString(active)));
        } finally {
            server.stop();
        }
    }
}
