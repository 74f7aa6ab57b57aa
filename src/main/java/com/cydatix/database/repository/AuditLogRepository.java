/*
 * Writes and reads rows of the audit_logs table through a DatabaseManager that supplies a JDBC
 * connection for each call. Each method opens its own connection and statement in
 * try-with-resources, so nothing is held between calls. Any SQLException is wrapped in an
 * IllegalStateException. Each insert call adds one row, and findRecent reads rows back newest
 * first, optionally narrowed by username and event type.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;
import com.cydatix.model.AuditLogEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class AuditLogRepository {

    private final DatabaseManager databaseManager;

    public AuditLogRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Stores one audit row with the values bound in the same order as the column list. createdAt
     * is stored exactly as supplied rather than taken from the clock, so the caller chooses the
     * time unit.
     */
    public void insert(
        String uuid,
        String username,
        String discordId,
        String eventType,
        String details,
        String ip,
        String clientBrand,
        boolean bedrock,
        long createdAt,
        String staffName
    ) {
        String sql = """
            INSERT INTO audit_logs (uuid, username, discord_id, event_type, details, ip, client_brand, is_bedrock, created_at, staff_name)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid);
            statement.setString(2, username);
            statement.setString(3, discordId);
            statement.setString(4, eventType);
            statement.setString(5, details);
            statement.setString(6, ip);
            statement.setString(7, clientBrand);
            // The flag is stored as an integer, 1 for true and 0 for false, and findRecent turns
            // it back into a boolean by comparing with 1.
            statement.setInt(8, bedrock ? 1 : 0);
            statement.setLong(9, createdAt);
            statement.setString(10, staffName);
            statement.executeUpdate();
        } catch (SQLException exception) {
            // Callers get an unchecked exception instead of the checked SQLException, and the
            // original exception stays attached as the cause.
            throw new IllegalStateException("Unable to insert audit log", exception);
        }
    }

    /**
     * Returns at most limit entries ordered by created_at descending, so the newest come first.
     * Both filters wrap each side in LOWER, so a filter of "Steve" matches a stored "steve".
     */
    public List<AuditLogEntry> findRecent(String username, String eventType, int limit) {
        String sql = """
            SELECT * FROM audit_logs
            WHERE (? = '' OR LOWER(username) = LOWER(?))
              AND (? = '' OR LOWER(event_type) = LOWER(?))
            ORDER BY created_at DESC
            LIMIT ?
            """;

        List<AuditLogEntry> entries = new ArrayList<>();
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Each filter fills two placeholders, one for the empty test and one for the
            // comparison, so both get the same value. A null filter is bound as an empty string,
            // which makes the "? = ''" test true and lets every row through. An empty string
            // filter behaves the same way.
            statement.setString(1, username == null ? "" : username);
            statement.setString(2, username == null ? "" : username);
            statement.setString(3, eventType == null ? "" : eventType);
            statement.setString(4, eventType == null ? "" : eventType);
            statement.setInt(5, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Rows are added in query order. The id column is read here even though insert
                    // never sets it, so the table itself must fill it. Any is_bedrock value other
                    // than 1 reads back as false.
                    entries.add(new AuditLogEntry(
                        resultSet.getLong("id"),
                        resultSet.getString("uuid"),
                        resultSet.getString("username"),
                        resultSet.getString("discord_id"),
                        resultSet.getString("event_type"),
                        resultSet.getString("details"),
                        resultSet.getString("ip"),
                        resultSet.getString("client_brand"),
                        resultSet.getInt("is_bedrock") == 1,
                        resultSet.getLong("created_at"),
                        resultSet.getString("staff_name")
                    ));
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to query audit logs", exception);
        }
        // When no rows match, the method returns an empty list, not null.
        return entries;
    }
}
