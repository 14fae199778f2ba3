/*
 * Loads one settings file into a ConfigLib type, with the type's own field values as the defaults.
 * load creates the file (and its folders) from those defaults when it is absent, adds the keys the
 * type has gained since, and returns the bound object. Keys are written in lower kebab case. No
 * bundled resource is involved, which is what sets it apart from ConfigFile.
 */
package com.renlaza.speawaysdk.config.impl;

import de.exlll.configlib.NameFormatters;
import de.exlll.configlib.YamlConfigurationProperties;
import de.exlll.configlib.YamlConfigurations;

import java.nio.file.Path;

public final class ConfigLibManager<T> {

    private final Class<T> type;
    private final Path file;

    public ConfigLibManager(Class<T> type, Path file) {
        this.type = type;
        this.file = file;
    }

    public T load() {
        YamlConfigurationProperties properties = YamlConfigurationProperties.newBuilder()
                .setNameFormatter(NameFormatters.LOWER_KEBAB_CASE)
                .createParentDirectories(true)
                .build();
        return YamlConfigurations.update(file, type, properties);
    }
}
