/*
 * Appends one row per game transaction to economy_transactions and never reads rows back. Each
 * call opens its own connection and wraps any SQLException in an IllegalStateException.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

public final class EconomyRepository {

    private final DatabaseManager databaseManager;

    public EconomyRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Stake, payout and delta are stored exactly as passed. This method does not compute delta or
     * check it against the other two values, and createdAt is not taken from the clock.
     */
    public void logTransaction(
            UUID uuid,
            String username,
            String gameType,
            double stake,
            double payout,
            double delta,
            String notes,
            long createdAt) {
        String sql = """
                INSERT INTO economy_transactions (uuid, username, game_type, stake, payout, delta, notes, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // A null uuid throws a NullPointerException here, before the insert runs, and the
            // SQLException handler does not catch it.
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.setString(3, gameType);
            statement.setDouble(4, stake);
            statement.setDouble(5, payout);
            statement.setDouble(6, delta);
            statement.setString(7, notes);
            statement.setLong(8, createdAt);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to log economy transaction", exception);
        }
    }
}
