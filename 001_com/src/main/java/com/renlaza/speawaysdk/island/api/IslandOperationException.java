/*
 * The failure of an island operation, with a reason the caller can branch on and an optional
 * detail (for COOLDOWN, the seconds left). unwrap digs it out of the CompletionException and
 * ExecutionException wrappers futures add; any other failure becomes INTERNAL.
 */
package com.renlaza.speawaysdk.island.api;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IslandOperationException extends RuntimeException {

    public enum Reason {
        NOT_FOUND,
        ALREADY_HAS_ISLAND,
        ALREADY_MEMBER,
        NOT_MEMBER,
        NO_PERMISSION,
        BANNED,
        CLOSED,
        NO_INVITE,
        MEMBER_LIMIT,
        COOP_LIMIT,
        OWNER_ACTION,
        OUTSIDE_ISLAND,
        REQUIREMENTS_NOT_MET,
        COOLDOWN,
        CANCELLED,
        CONFLICT,
        LOCKED,
        UNKNOWN_GAMEMODE,
        UNKNOWN_TEMPLATE,
        NO_FREE_SLOT,
        NO_HOST_AVAILABLE,
        HOST_OFFLINE,
        NOT_LOCAL,
        INTERNAL
    }

    private final Reason reason;

    public IslandOperationException(@NotNull Reason reason) {
        this(reason, null);
    }

    public IslandOperationException(@NotNull Reason reason, @Nullable String detail) {
        super(detail == null ? reason.name() : detail);
        this.reason = reason;
    }

    public @NotNull Reason reason() {
        return reason;
    }

    /** The island failure inside {@code error}; never null. */
    public static @NotNull IslandOperationException unwrap(@Nullable Throwable error) {
        Throwable cause = error;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof IslandOperationException island) {
            return island;
        }
        IslandOperationException internal = new IslandOperationException(Reason.INTERNAL,
                cause == null ? null : String.valueOf(cause.getMessage()));
        if (cause != null) internal.initCause(cause);
        return internal;
    }
}
