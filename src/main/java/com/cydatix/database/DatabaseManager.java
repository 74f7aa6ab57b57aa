/*
 * Builds a pooled JDBC data source for either MySQL or SQLite from CydaTixConfig and creates the
 * plugin's tables on it. start() must run before getConnection(): it assigns the dataSource field
 * and then runs the schema statements through getConnection(). Callers borrow connections from
 * getConnection() and return them to the pool by closing them, and shutdown() closes the pool at
 * the end. The schema step also runs a one-time column migration for linked_accounts.
 */
package com.cydatix.database;

import com.cydatix.config.CydaTixConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public final class DatabaseManager {
    private final JavaPlugin plugin;
    private final CydaTixConfig config;
    /**
     * Stays null until start() assigns it; calling getConnection() before then throws
     * NullPointerException, while shutdown() allows for the null.
     */
    private HikariDataSource dataSource;

    public DatabaseManager(JavaPlugin plugin, CydaTixConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void start() {
        // Creates the data folder first so the SQLite file resolved under it has an existing
        // parent directory; the return value is ignored, so a folder that already exists is not an
        // error.
        plugin.getDataFolder().mkdirs();
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("CydaTixPool");
        hikari.setMaximumPoolSize(10);
        hikari.setConnectionTimeout(10_000L);

        // Only a database.type of mysql, in any letter case, selects MySQL; every other value,
        // including a misspelling, falls through to SQLite.
        if ("mysql".equalsIgnoreCase(config.databaseType())) {
            ConfigurationSection mysql = config.mysql();
            String host = mysql != null ? mysql.getString("host", "localhost") : "localhost";
            int port = mysql != null ? mysql.getInt("port", 3306) : 3306;
            String name = mysql != null ? mysql.getString("name", "cydatix") : "cydatix";
            String username = mysql != null ? mysql.getString("username", "root") : "root";
            String password = mysql != null ? mysql.getString("password", "") : "";
            // SSL is on only when the section exists and sets ssl to true; a missing section means
            // no SSL.
            boolean ssl = mysql != null && mysql.getBoolean("ssl", false);
            // With every default the URL targets port 3306 on the local host and the database
            // cydatix, with useSSL=false.
            hikari.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + name + "?useSSL=" + ssl + "&allowPublicKeyRetrieval=true");
            hikari.setUsername(username);
            hikari.setPassword(password);
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
        } else {
            File sqliteFile = config.sqliteFile();
            hikari.setJdbcUrl("jdbc:sqlite:" + sqliteFile.getAbsolutePath());
            hikari.setDriverClassName("org.sqlite.JDBC");
            // Passed to the SQLite driver as a connection property, so every connection the pool
            // opens has foreign-key enforcement, which SQLite otherwise leaves off for each new
            // connection.
            hikari.addDataSourceProperty("foreign_keys", "true");
        }

        // The field must be set before initializeSchema(), because the schema step gets its
        // connection through getConnection().
        dataSource = new HikariDataSource(hikari);
        initializeSchema();
    }

    private void initializeSchema() {
        // Each CREATE uses IF NOT EXISTS, so running start() again on an existing database leaves
        // tables and data as they are; existing tables are not altered to match these definitions,
        // apart from the gmail migration below.
        String[] statements = new String[] {
                """
                CREATE TABLE IF NOT EXISTS settings (
                    setting_key VARCHAR(128) PRIMARY KEY,
                    setting_value TEXT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS link_requests (
                    uuid VARCHAR(36) PRIMARY KEY,
                    code_hash VARCHAR(255) NOT NULL,
                    expires_at BIGINT NOT NULL,
                    created_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS captcha_challenges (
                    discord_id VARCHAR(32) PRIMARY KEY,
                    answer_hash VARCHAR(255) NOT NULL,
                    expires_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS linked_accounts (
                    uuid VARCHAR(36) PRIMARY KEY,
                    discord_id VARCHAR(32) NOT NULL UNIQUE,
                    linked_at BIGINT NOT NULL,
                    gmail VARCHAR(255) DEFAULT ''
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS player_meta (
                    uuid VARCHAR(36) PRIMARY KEY,
                    username VARCHAR(16) NOT NULL,
                    last_daily_claim BIGINT NOT NULL DEFAULT 0,
                    daily_streak INT NOT NULL DEFAULT 0
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS audit_logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid VARCHAR(36),
                    username VARCHAR(16),
                    discord_id VARCHAR(32),
                    event_type VARCHAR(64) NOT NULL,
                    details TEXT NOT NULL,
                    ip VARCHAR(128) NOT NULL DEFAULT '',
                    client_brand VARCHAR(64) NOT NULL DEFAULT 'unknown',
                    is_bedrock INT NOT NULL DEFAULT 0,
                    created_at BIGINT NOT NULL,
                    staff_name VARCHAR(32) NOT NULL DEFAULT ''
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS economy_transactions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid VARCHAR(36) NOT NULL,
                    username VARCHAR(16) NOT NULL,
                    game_type VARCHAR(64) NOT NULL,
                    stake DOUBLE NOT NULL,
                    payout DOUBLE NOT NULL,
                    delta DOUBLE NOT NULL,
                    notes TEXT NOT NULL,
                    created_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS punishments (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid VARCHAR(36) NOT NULL,
                    username VARCHAR(16) NOT NULL,
                    type VARCHAR(32) NOT NULL,
                    reason TEXT NOT NULL,
                    staff_name VARCHAR(32) NOT NULL,
                    evidence TEXT NOT NULL DEFAULT '',
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT NOT NULL DEFAULT 0,
                    active INT NOT NULL DEFAULT 1,
                    appeal_note TEXT NOT NULL DEFAULT ''
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS pending_claims (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid VARCHAR(36) NOT NULL,
                    item_type VARCHAR(64) NOT NULL,
                    created_at BIGINT NOT NULL
                )
                """,
                // Offline inventory storage
                """
                CREATE TABLE IF NOT EXISTS offline_inventories (
                    uuid VARCHAR(36) PRIMARY KEY,
                    inventory_data TEXT NOT NULL,
                    enderchest_data TEXT NOT NULL,
                    updated_at BIGINT NOT NULL,
                    needs_sync INT NOT NULL DEFAULT 0
                )
                """
        };

        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // Statements run in array order on one connection; the first failure stops the loop
            // and is rethrown below as IllegalStateException, which makes start() fail.
            for (String sql : statements) {
                statement.execute(sql);
            }
            // Migration: add gmail column to linked_accounts if missing
            try {
                // Fresh tables already get gmail from the CREATE above, so this ALTER normally
                // fails on them; any SQLException it raises is ignored.
                statement.execute("ALTER TABLE linked_accounts ADD COLUMN gmail VARCHAR(255) DEFAULT ''");
            } catch (SQLException ignored) {
                // Column already exists
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to initialize CydaTix schema", exception);
        }
    }

    public Connection getConnection() throws SQLException {
        // Each call borrows a pooled connection that the caller must close to return it, and waits
        // up to the 10-second timeout when all ten are in use.
        return dataSource.getConnection();
    }

    public void shutdown() {
        // These checks let shutdown() run without error when start() never created the pool, and
        // they make a second call do nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
