/*
 * Connections to one SQLite file (jdbc:sqlite:<file>), created with its folder on init. Each
 * connection waits up to five seconds for a lock held by another one; the config's server fields
 * do not apply.
 */
package com.renlaza.speawaysdk.storage.impl;

import com.renlaza.speawaysdk.storage.StorageConfig;
import com.renlaza.speawaysdk.storage.StorageProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public final class SqliteStorageProvider implements StorageProvider {

    private final Path file;
    private SQLiteDataSource source;

    public SqliteStorageProvider(@NotNull Path file) {
        this.file = file;
    }

    @Override
    public void init(@NotNull StorageConfig config) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the folder of " + file, e);
        }
        SQLiteConfig settings = new SQLiteConfig();
        settings.setBusyTimeout(5000);
        source = new SQLiteDataSource(settings);
        source.setUrl("jdbc:sqlite:" + file.toAbsolutePath());
    }

    @Override
    public @NotNull Connection getConnection() throws SQLException {
        if (source == null) throw new SQLException("SQLite storage is not initialised");
        return source.getConnection();
    }

    @Override
    public void shutdown() {
        source = null;
    }
}
