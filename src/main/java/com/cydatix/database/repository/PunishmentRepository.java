/*
 * Stores and reads moderation punishments in the punishments table, opening a fresh connection
 * from DatabaseManager for each call and wrapping any SQLException in an IllegalStateException.
 * add writes new rows, deactivate and clearWarnings switch the active flag off, and both lookups
 * go through the private find, which binds string parameters and maps each row to a
 * PunishmentRecord.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;
import com.cydatix.model.PunishmentRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Punishments are never deleted: lifting one sets active to 0, so the history stays. Expiry is
 * stored but checked by ModerationService, not here.
 */
public final class PunishmentRepository {

    private final DatabaseManager databaseManager;

    public PunishmentRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * The insert names no id column, so each row's id comes from the table itself; find later
     * reads it back and uses it to break ties in ordering.
     */
    public void add(UUID uuid, String username, String type, String reason, String staffName, String evidence, long createdAt, long expiresAt,
                    String appealNote) {
        String sql = """
            INSERT INTO punishments (uuid, username, type, reason, staff_name, evidence, created_at, expires_at, active, appeal_note)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?)
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.setString(3, type);
            statement.setString(4, reason);
            statement.setString(5, staffName);
            statement.setString(6, evidence);
            statement.setLong(7, createdAt);
            // Stored as given; DiscordBotService's punishments reply treats a value above 0 as an
            // end time in milliseconds and shows nothing for 0.
            statement.setLong(8, expiresAt);
            statement.setString(9, appealNote);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to add punishment", exception);
        }
    }

    /**
     * Lifts every active punishment of this type for the player.
     */
    public void deactivate(UUID uuid, String type) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE punishments SET active = 0 WHERE uuid = ? AND type = ? AND active = 1")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, type);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to deactivate punishment", exception);
        }
    }

    public void clearWarnings(UUID uuid) {
        // Warnings are rows of type WARN, so all of the player's active warnings are lifted at
        // once rather than one by one.
        deactivate(uuid, "WARN");
    }

    /**
     * The newest active punishment of this type, expired or not.
     */
    public Optional<PunishmentRecord> findActive(UUID uuid, String type) {
        // id DESC breaks ties when two rows share created_at, putting the row with the higher id
        // first, so findFirst yields a single, stable pick.
        return find("SELECT * FROM punishments WHERE uuid = ? AND type = ? AND active = 1 ORDER BY created_at DESC, id DESC", uuid.toString(), type)
            .stream().findFirst();
    }

    /**
     * Every active punishment of the player, newest first.
     */
    public List<PunishmentRecord> findAllActive(UUID uuid) {
        return find("SELECT * FROM punishments WHERE uuid = ? AND active = 1 ORDER BY created_at DESC, id DESC", uuid.toString());
    }

    /**
     * Binds each value as a string to placeholders 1..n in the order given; both callers pass the
     * uuid first and, where needed, the type second.
     */
    private List<PunishmentRecord> find(String sql, String... values) {
        List<PunishmentRecord> records = new ArrayList<>();
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < values.length; index++) {
                statement.setString(index + 1, values[index]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    records.add(new PunishmentRecord(
                        resultSet.getLong("id"),
                        resultSet.getString("uuid"),
                        resultSet.getString("username"),
                        resultSet.getString("type"),
                        resultSet.getString("reason"),
                        resultSet.getString("staff_name"),
                        resultSet.getString("evidence"),
                        resultSet.getLong("created_at"),
                        resultSet.getLong("expires_at"),
                        resultSet.getInt("active") == 1,
                        resultSet.getString("appeal_note")
                    ));
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load punishments", exception);
        }
        // An empty list, never null, when no row matches.
        return records;
    }
}
