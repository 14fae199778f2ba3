/*
 * Defines one numbered config version step that ConfigFile runs on the raw tree during load, and a
 * factory that turns a lambda into such a step. ConfigFile sorts steps by from() and runs those
 * from the file's version up to the current version, so each step only needs to know its own two
 * layouts.
 */
package com.renlaza.speawaysdk.config;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * One config.yml version step, applied by {@link ConfigFile#load()} on the raw file tree.
 * Operating on the raw tree lets a migration see any key shape, including ones the current
 * POJO no longer reads.
 *
 * <p>A migration that converts {@code N -> N+1} only needs to know those two layouts, so new
 * versions can be added without rewriting older steps.
 */
public interface ConfigMigration {

    /**
     * The config version this step updates from; it produces {@code from() + 1}.
     *
     * @return version this migration consumes
     */
    int from();

    /**
     * Applies this step to the raw file tree.
     *
     * @param config raw config tree for the old version
     */
    void apply(@NotNull ConfigTree config);

    /**
     * Builds a migration from a lambda.
     *
     * @param from source config version
     * @param step migration body
     * @return migration from {@code from} to {@code from + 1}
     */
    @NotNull
    static ConfigMigration of(int from, @NotNull Consumer<ConfigTree> step) {
        // The anonymous class captures from and step; from() returns the number unchanged and
        // apply hands the tree to the lambda.
        return new ConfigMigration() {
            @Override
            public int from() {
                return from;
            }

            @Override
            public void apply(@NotNull ConfigTree config) {
                // The lambda changes the tree in place; nothing is returned.
                step.accept(config);
            }
        };
    }
}
