/*
 * Reads and writes single string values by key in the settings table, with each call opening its
 * own connection from DatabaseManager and turning an SQLException into an IllegalStateException.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Plain key/value settings that staff change at run time, such as the bound chat channel.
 */
public final class SettingsRepository {

    private final DatabaseManager databaseManager;

    public SettingsRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Empty when the key has no row; otherwise the stored text is returned as it is.
     */
    public Optional<String> get(String key) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT setting_value FROM settings WHERE setting_key = ?")) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(resultSet.getString("setting_value")) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load setting", exception);
        }
    }

    /**
     * Setting a key again replaces its value.
     */
    public void set(String key, String value) {
        // The ON CONFLICT clause needs setting_key to be unique in the table, which is what turns
        // a second set of the same key into an update.
        String sql = """
            INSERT INTO settings (setting_key, setting_value)
            VALUES (?, ?)
            ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to store setting", exception);
        }
    }
}
