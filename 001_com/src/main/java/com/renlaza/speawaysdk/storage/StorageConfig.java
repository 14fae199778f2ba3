/*
 * Where a database lives and how to log in: host, port, database name, user, password and the
 * connection pool size (10 when not given).
 */
package com.renlaza.speawaysdk.storage;

import org.jetbrains.annotations.NotNull;

public record StorageConfig(@NotNull String host, int port, @NotNull String database, @NotNull String username,
                            @NotNull String password, int poolSize) {

    public static @NotNull StorageConfig of(@NotNull String host, int port, @NotNull String database,
                                            @NotNull String username, @NotNull String password) {
        return new StorageConfig(host, port, database, username, password, 10);
    }
}
