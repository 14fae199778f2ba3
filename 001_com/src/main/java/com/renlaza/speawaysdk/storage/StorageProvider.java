/*
 * A source of JDBC connections: init opens it from a StorageConfig, each getConnection hands out a
 * connection the caller closes, and shutdown closes the source.
 */
package com.renlaza.speawaysdk.storage;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public interface StorageProvider {

    void init(@NotNull StorageConfig config);

    @NotNull Connection getConnection() throws SQLException;

    void shutdown();
}
