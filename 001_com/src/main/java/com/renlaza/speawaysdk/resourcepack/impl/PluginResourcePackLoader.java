/*
 * Copies a folder of a plugin's own jar into a resource pack builder. The plugin's code source is
 * the jar it was loaded from, or a class folder when it runs from a build's classes (tests). Every
 * file under <jarDir>/ becomes a pack entry named by its path below that folder, when the caller's
 * filter keeps that name. Jar entries keep their order in the jar; files of a class folder are
 * added in path order, so the same files always give the same pack. A plugin without the folder
 * adds nothing.
 */
package com.renlaza.speawaysdk.resourcepack.impl;

import com.renlaza.speawaysdk.resourcepack.ResourcePackBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.plugin.Plugin;

/**
 * Loads a resource folder of the plugin's jar into a {@link ResourcePackBuilder}.
 */
public final class PluginResourcePackLoader {

    private PluginResourcePackLoader() {
    }

    /**
     * Adds every file under {@code jarDir/} of the plugin's jar whose pack path (the path below
     * {@code jarDir/}) {@code keep} accepts. A missing folder or code source adds nothing.
     */
    public static void addResourceDirectory(Plugin plugin, String jarDir, ResourcePackBuilder builder,
                                            Predicate<String> keep) throws IOException {
        Path source = codeSource(plugin);
        if (source == null) {
            return;
        }
        String prefix = jarDir.endsWith("/") ? jarDir : jarDir + "/";
        if (Files.isDirectory(source)) {
            Path root = source.resolve(prefix);
            if (!Files.isDirectory(root)) {
                return;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (keep.test(name)) {
                    builder.addFile(name, Files.readAllBytes(file));
                }
            }
        } else if (Files.isRegularFile(source)) {
            try (ZipFile zip = new ZipFile(source.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                        continue;
                    }
                    String name = entry.getName().substring(prefix.length());
                    if (keep.test(name)) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            builder.addFile(name, in.readAllBytes());
                        }
                    }
                }
            }
        }
    }

    /** The plugin's jar, or its class folder in tests; null when it has none. */
    public static Path codeSource(Plugin plugin) {
        CodeSource cs = plugin.getClass().getProtectionDomain().getCodeSource();
        if (cs == null || cs.getLocation() == null) {
            return null;
        }
        try {
            return Path.of(cs.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
