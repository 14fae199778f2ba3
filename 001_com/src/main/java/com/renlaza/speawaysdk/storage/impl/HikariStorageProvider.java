/*
 * Pooled connections to a MySQL or MariaDB server (jdbc:mysql://host:port/database) through
 * HikariCP and the MySQL driver, with the config's user, password and pool size.
 */
package com.renlaza.speawaysdk.storage.impl;

import com.renlaza.speawaysdk.storage.StorageConfig;
import com.renlaza.speawaysdk.storage.StorageProvider;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public final class HikariStorageProvider implements StorageProvider {

    private HikariDataSource pool;

    @Override
    public void init(@NotNull StorageConfig config) {
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl("jdbc:mysql://" + config.host() + ":" + config.port() + "/" + config.database());
        // Named, since DriverManager does not see a driver inside a plug-in's jar.
        hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hikari.setUsername(config.username());
        hikari.setPassword(config.password());
        hikari.setMaximumPoolSize(Math.max(1, config.poolSize()));
        hikari.setPoolName("RenlazaSDK-Storage");
        pool = new HikariDataSource(hikari);
    }

    @Override
    public @NotNull Connection getConnection() throws SQLException {
        if (pool == null) throw new SQLException("Storage pool is not initialised");
        return pool.getConnection();
    }

    @Override
    public void shutdown() {
        if (pool != null) pool.close();
        pool = null;
    }
}
