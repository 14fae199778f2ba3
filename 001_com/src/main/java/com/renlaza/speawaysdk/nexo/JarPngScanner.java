/*
 * Lists the PNG files of one folder of a plugin's own jar by name without the ".png" ending. The
 * plugin's code source is the jar it was loaded from, or a class folder when it runs from a build's
 * classes (tests); both are read the way PluginResourcePackLoader reads them. Subfolders count:
 * their PNGs give their path below the prefix. The names come back sorted, so the same jar always
 * gives the same list; a missing folder or code source gives an empty one.
 */
package com.renlaza.speawaysdk.nexo;

import com.renlaza.speawaysdk.resourcepack.impl.PluginResourcePackLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.plugin.Plugin;

/**
 * PNG names under a folder of the plugin's jar.
 */
public final class JarPngScanner {

    private JarPngScanner() {
    }

    /** Sorted names (without {@code .png}) of the PNGs under {@code jarPrefix} in the plugin's jar. */
    public static List<String> listPngStems(Plugin plugin, String jarPrefix) {
        Path source = PluginResourcePackLoader.codeSource(plugin);
        List<String> stems = new ArrayList<>();
        if (source == null) {
            return stems;
        }
        String prefix = jarPrefix.endsWith("/") ? jarPrefix : jarPrefix + "/";
        try {
            if (Files.isDirectory(source)) {
                Path root = source.resolve(prefix);
                if (Files.isDirectory(root)) {
                    try (Stream<Path> walk = Files.walk(root)) {
                        walk.filter(Files::isRegularFile)
                                .map(p -> root.relativize(p).toString().replace('\\', '/'))
                                .filter(n -> n.endsWith(".png"))
                                .forEach(n -> stems.add(n.substring(0, n.length() - 4)));
                    }
                }
            } else if (Files.isRegularFile(source)) {
                try (ZipFile zip = new ZipFile(source.toFile())) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String name = entry.getName();
                        if (!entry.isDirectory() && name.startsWith(prefix) && name.endsWith(".png")) {
                            stems.add(name.substring(prefix.length(), name.length() - 4));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + prefix + " of " + source, e);
        }
        Collections.sort(stems);
        return stems;
    }
}
