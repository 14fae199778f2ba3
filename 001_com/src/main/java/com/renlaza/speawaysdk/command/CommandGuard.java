/*
 * Defines a pass-or-reason precondition that a command handler evaluates before running, with two
 * factory guards for the common player and permission checks. A guard returns an empty Optional to
 * let the command proceed, or MiniMessage text to show the sender instead.
 */
package com.renlaza.speawaysdk.command;

import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A reusable precondition checked before a command handler runs. A guard returns {@code
 * Optional.empty()} when it passes, otherwise the MiniMessage rejection reason.
 */
@FunctionalInterface
public interface CommandGuard {

    /**
     * Evaluates the guard.
     *
     * @param sender the invoking sender
     * @return empty when the guard passes; otherwise the MiniMessage rejection reason
     */
    Optional<String> check(CommandSender sender);

    /**
     * A guard that lets only players through.
     *
     * @return a guard rejecting senders that are not players
     */
    static CommandGuard playerOnly() {
        // Console and command-block senders are not Player instances, so they are rejected.
        return sender -> sender instanceof Player
                ? Optional.empty()
                : Optional.of("<bad>✘ <text>This command is player-only.");
    }

    /**
     * A guard that requires a permission.
     *
     * @param permission the required permission node
     * @return a guard rejecting senders without the permission
     */
    static CommandGuard requirePermission(String permission) {
        // The permission is checked on each call, so permission changes take effect at the next
        // check.
        return sender -> sender.hasPermission(permission)
                ? Optional.empty()
                : Optional.of("<bad>✘ <text>You don't have permission.");
    }
}
