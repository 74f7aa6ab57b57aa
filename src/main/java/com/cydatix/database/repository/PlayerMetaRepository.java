/*
 * Stores per-player data in player_meta, keyed by UUID: the last known username, the daily claim
 * time and the streak. touch either creates a row with zeroed daily state or just refreshes the
 * username, while updateDaily writes all three values. Both are upserts on uuid. find maps a row
 * to the nested PlayerMeta record, and every call opens its own connection and wraps SQLException
 * in IllegalStateException.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

public final class PlayerMetaRepository {

    private final DatabaseManager databaseManager;

    public PlayerMetaRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Returns empty when the player has no row yet. After touch, the row exists with
     * last_daily_claim 0 and daily_streak 0.
     */
    public Optional<PlayerMeta> find(UUID uuid) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM player_meta WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(new PlayerMeta(
                    UUID.fromString(resultSet.getString("uuid")),
                    resultSet.getString("username"),
                    resultSet.getLong("last_daily_claim"),
                    resultSet.getInt("daily_streak")
                ));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load player meta", exception);
        }
    }

    /**
     * For a new uuid, inserts zeros into the daily columns. For an existing uuid, updates only the
     * username, so the stored claim time and streak are left as they were.
     */
    public void touch(UUID uuid, String username) {
        String sql = """
            INSERT INTO player_meta (uuid, username, last_daily_claim, daily_streak)
            VALUES (?, ?, 0, 0)
            ON CONFLICT(uuid) DO UPDATE SET username = excluded.username
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to touch player meta", exception);
        }
    }

    /**
     * Overwrites username, claim time and streak together and creates the row if it is missing, so
     * touch is not needed first. The parameters arrive as streak then time but are bound in column
     * order: time at index 3 and streak at index 4.
     */
    public void updateDaily(UUID uuid, String username, int streak, long lastDailyClaim) {
        String sql = """
            INSERT INTO player_meta (uuid, username, last_daily_claim, daily_streak)
            VALUES (?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                username = excluded.username,
                last_daily_claim = excluded.last_daily_claim,
                daily_streak = excluded.daily_streak
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.setLong(3, lastDailyClaim);
            statement.setInt(4, streak);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to update player meta", exception);
        }
    }

    /**
     * Mirrors one player_meta row. For a row created by touch, lastDailyClaim and dailyStreak are
     * both 0.
     */
    public record PlayerMeta(UUID uuid, String username, long lastDailyClaim, int dailyStreak) {
    }
}
