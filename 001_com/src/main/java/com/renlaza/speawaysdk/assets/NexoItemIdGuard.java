/*
 * Keeps a plugin's published Nexo item ids from clashing with other item files. The top-level
 * keys of an item YAML are its ids. Before the owner's file is written, every other .yml under
 * Nexo's items folder is read: a file of the same name elsewhere is an earlier copy of the
 * owner's own file and is deleted; in any other file, each id the owner also defines is logged
 * as a warning naming the file, the id and the owner. Unparsable files define no ids.
 */
package com.renlaza.speawaysdk.assets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Id clashes between Nexo item files. */
final class NexoItemIdGuard {

    private NexoItemIdGuard() {
    }

    /** The top-level keys of the YAML; empty when it is not a mapping or cannot be parsed. */
    static Collection<String> topLevelIds(String yaml) {
        try {
            if (new Yaml().load(yaml) instanceof Map<?, ?> map) {
                return map.keySet().stream().map(String::valueOf).toList();
            }
        } catch (YAMLException e) {
            // Unparsable YAML defines no ids.
        }
        return List.of();
    }

    static void resolveConflicts(Logger log, Path itemsRoot, Path target, Collection<String> ids, String owner)
            throws IOException {
        if (!Files.isDirectory(itemsRoot)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(itemsRoot)) {
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".yml"))
                    .filter(p -> !p.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize()))
                    .sorted()
                    .toList();
        }
        for (Path file : files) {
            if (file.getFileName().equals(target.getFileName())) {
                Files.delete(file);
                log.info("[Assets] Removed an earlier copy of " + owner + "'s Nexo items: " + file);
                continue;
            }
            for (String id : topLevelIds(Files.readString(file, StandardCharsets.UTF_8))) {
                if (ids.contains(id)) {
                    log.warning("[Assets] Nexo item id '" + id + "' of " + owner + " is also defined in " + file);
                }
            }
        }
    }
}
