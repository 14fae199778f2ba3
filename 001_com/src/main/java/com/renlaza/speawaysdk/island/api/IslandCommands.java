/*
 * Extra /island subcommands a consumer plug-in adds. A subcommand answers to its name and aliases;
 * the names of the built-in subcommands are taken.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface IslandCommands {

    /** @throws IllegalStateException when the name is built in or already registered */
    void register(@NotNull IslandSubcommand subcommand);

    void unregister(@NotNull String name);

    interface IslandSubcommand {

        @NotNull String name();

        @NotNull Collection<String> aliases();

        /** The permission needed to run it; "" means anyone. */
        @NotNull String permission();

        /** Runs for {@code /island <name> args...} in the player's current game mode. */
        void execute(@NotNull Player player, @NotNull String gameModeId, @NotNull String[] args);

        @NotNull List<String> complete(@NotNull Player player, @NotNull String[] args);
    }
}
