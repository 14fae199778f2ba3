/*
 * Runs the island engine's SQL on its own threads, never on the caller's: one for SQLite (one
 * writer at a time), the pool size for MySQL. async runs a function on a connection; transaction
 * also commits, or rolls back on any throw. A RuntimeException thrown inside fails the future as
 * it is; a unique-key violation becomes IslandOperationException CONFLICT. sync runs on the
 * calling thread, for the schema migration at start. shutdown lets queued work finish and closes
 * the provider.
 */
package com.renlaza.speawaysdk.island.internal.storage;

import com.renlaza.speawaysdk.island.api.IslandOperationException;
import com.renlaza.speawaysdk.storage.StorageProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public final class Db {

    /** Work on one connection. */
    @FunctionalInterface
    public interface SqlFn<T> {
        T apply(Connection connection) throws SQLException;
    }

    /** SQLite's result code for a violated constraint. */
    private static final int SQLITE_CONSTRAINT = 19;

    private final StorageProvider provider;
    private final ExecutorService executor;
    private final Logger logger;

    public Db(@NotNull StorageProvider provider, boolean mysql, int poolSize, @NotNull Logger logger) {
        this.provider = provider;
        this.logger = logger;
        this.executor = Executors.newFixedThreadPool(mysql ? Math.max(1, poolSize) : 1, command -> {
            Thread thread = new Thread(command, "RenlazaSDK-Islands-Db");
            thread.setDaemon(true);
            return thread;
        });
    }

    public <T> @NotNull CompletableFuture<T> async(@NotNull SqlFn<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = provider.getConnection()) {
                return work.apply(connection);
            } catch (SQLException e) {
                throw translate(e);
            }
        }, executor);
    }

    public <T> @NotNull CompletableFuture<T> transaction(@NotNull SqlFn<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = provider.getConnection()) {
                connection.setAutoCommit(false);
                try {
                    T result = work.apply(connection);
                    connection.commit();
                    return result;
                } catch (SQLException | RuntimeException e) {
                    connection.rollback();
                    throw e;
                } finally {
                    connection.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw translate(e);
            }
        }, executor);
    }

    public <T> T sync(@NotNull SqlFn<T> work) throws SQLException {
        try (Connection connection = provider.getConnection()) {
            return work.apply(connection);
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.log(Level.WARNING, "Island storage work still running at shutdown");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        provider.shutdown();
    }

    private static RuntimeException translate(SQLException e) {
        boolean unique = e instanceof SQLIntegrityConstraintViolationException
                || (e.getSQLState() == null && e.getErrorCode() == SQLITE_CONSTRAINT)
                || (e.getSQLState() != null && e.getSQLState().startsWith("23"));
        if (unique) {
            IslandOperationException conflict = new IslandOperationException(IslandOperationException.Reason.CONFLICT);
            conflict.initCause(e);
            return conflict;
        }
        return new CompletionException(e);
    }
}
