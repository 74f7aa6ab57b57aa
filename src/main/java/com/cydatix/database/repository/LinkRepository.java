/*
 * Keeps links between player UUIDs and Discord ids in linked_accounts, each with an optional gmail
 * value, and looks them up from either side. Writes are upserts keyed on uuid, so a player has at
 * most one row. Deletes and single lookups go through two private helpers that bind one string
 * parameter. Every call opens and closes its own connection and rethrows SQLException as an
 * IllegalStateException that names the failed operation.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;
import com.cydatix.model.LinkRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class LinkRepository {

    private final DatabaseManager databaseManager;

    public LinkRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Links without a gmail by passing an empty string. Because the upsert copies gmail too,
     * relinking through this overload also overwrites any gmail stored before.
     */
    public void link(UUID uuid, String discordId, long now) {
        link(uuid, discordId, now, "");
    }

    /**
     * Inserts a new row, or replaces the Discord id, time and gmail of the row the uuid already
     * has. This depends on a unique constraint on uuid. Nothing here stops one Discord id from
     * being stored for two different UUIDs.
     */
    public void link(UUID uuid, String discordId, long now, String gmail) {
        String sql = """
            INSERT INTO linked_accounts (uuid, discord_id, linked_at, gmail)
            VALUES (?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                discord_id = excluded.discord_id,
                linked_at = excluded.linked_at,
                gmail = excluded.gmail
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, discordId);
            statement.setLong(3, now);
            statement.setString(4, gmail);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to store link", exception);
        }
    }

    public void unlinkByUuid(UUID uuid) {
        delete("DELETE FROM linked_accounts WHERE uuid = ?", uuid.toString());
    }

    /**
     * Removes every row that holds this Discord id. Deleting an id that has no row is not an
     * error.
     */
    public void unlinkByDiscordId(String discordId) {
        delete("DELETE FROM linked_accounts WHERE discord_id = ?", discordId);
    }

    private void delete(String sql, String value) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to remove link", exception);
        }
    }

    public Optional<LinkRecord> findByUuid(UUID uuid) {
        return find("SELECT * FROM linked_accounts WHERE uuid = ?", uuid.toString());
    }

    /**
     * If several rows share the Discord id, only the first row the query returns is used, and the
     * query does not fix that order.
     */
    public Optional<LinkRecord> findByDiscordId(String discordId) {
        return find("SELECT * FROM linked_accounts WHERE discord_id = ?", discordId);
    }

    /**
     * Shared by both lookups, with value filling the single placeholder in sql. If a stored uuid
     * is not a valid UUID string, UUID.fromString throws IllegalArgumentException, which the
     * SQLException handler does not catch.
     */
    private Optional<LinkRecord> find(String sql, String value) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(new LinkRecord(
                    UUID.fromString(resultSet.getString("uuid")),
                    resultSet.getString("discord_id"),
                    resultSet.getLong("linked_at"),
                    resultSet.getString("gmail")
                ));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load link", exception);
        }
    }

    /**
     * Changes only gmail on an existing link. If the uuid has no row, nothing changes and no error
     * is raised.
     */
    public void updateGmail(UUID uuid, String gmail) {
        String sql = "UPDATE linked_accounts SET gmail = ? WHERE uuid = ?";
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, gmail);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to update gmail", exception);
        }
    }

    /**
     * Loads every link into memory with no filter or limit, in query order. An empty table gives
     * an empty list.
     */
    public List<LinkRecord> findAll() {
        List<LinkRecord> records = new ArrayList<>();
        String sql = "SELECT * FROM linked_accounts";
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                records.add(new LinkRecord(
                    UUID.fromString(resultSet.getString("uuid")),
                    resultSet.getString("discord_id"),
                    resultSet.getLong("linked_at"),
                    resultSet.getString("gmail")
                ));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to fetch all links", exception);
        }
        return records;
    }
}
