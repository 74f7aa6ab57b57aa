/*
 * Queues items owed to a player in pending_claims and later hands them out by player UUID.
 * insertClaim adds rows, retrieveClaims lists them, and deleteClaim removes them one at a time by
 * row id. Listing does not remove anything, so a claim stays until its id is deleted. Each call
 * uses its own connection and turns SQLException into IllegalStateException.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PendingClaimRepository {

    private final DatabaseManager databaseManager;

    public PendingClaimRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * The creation time comes from System.currentTimeMillis at insert, not from the caller, and
     * the id is left for the table to assign.
     */
    public void insertClaim(UUID uuid, String itemType) {
        String sql = "INSERT INTO pending_claims (uuid, item_type, created_at) VALUES (?, ?, ?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, itemType);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to insert pending claim", e);
        }
    }

    /**
     * Returns the player's claims in whatever order the query produces. Each record's uuid is the
     * argument itself, not a value read back from the row.
     */
    public List<ClaimRecord> retrieveClaims(UUID uuid) {
        String sql = "SELECT id, item_type FROM pending_claims WHERE uuid = ?";
        List<ClaimRecord> claims = new ArrayList<>();
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    claims.add(new ClaimRecord(
                            rs.getInt("id"),
                            uuid,
                            rs.getString("item_type")
                    ));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to retrieve pending claims", e);
        }
        return claims;
    }

    /**
     * Removes a single claim by id. An id that no longer exists deletes nothing and raises no
     * error.
     */
    public void deleteClaim(int id) {
        String sql = "DELETE FROM pending_claims WHERE id = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to delete pending claim", e);
        }
    }

    /**
     * Immutable holder for one claim's row id, owner and item type. The id is the value
     * deleteClaim needs.
     */
    public static final class ClaimRecord {
        private final int id;
        private final UUID uuid;
        private final String itemType;

        public ClaimRecord(int id, UUID uuid, String itemType) {
            this.id = id;
            this.uuid = uuid;
            this.itemType = itemType;
        }

        public int id() { return id; }
        public UUID uuid() { return uuid; }
        public String itemType() { return itemType; }
    }
}
