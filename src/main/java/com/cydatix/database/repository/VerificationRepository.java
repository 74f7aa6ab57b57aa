/*
 * Holds two kinds of short-lived verification state: link codes in link_requests, keyed by player
 * UUID, and captcha challenges in captcha_challenges, keyed by Discord id. Each kind has a save
 * that upserts, a find that maps one row to a model object, and a delete that goes through the
 * shared private helper. Expiry times are stored but never compared here, so reading an expired
 * entry still returns it. Every call opens its own connection and wraps SQLException in
 * IllegalStateException.
 */
package com.cydatix.database.repository;

import com.cydatix.database.DatabaseManager;
import com.cydatix.model.CaptchaChallenge;
import com.cydatix.model.VerificationRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

public final class VerificationRepository {

    private final DatabaseManager databaseManager;

    public VerificationRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * A player has at most one pending code. Saving again replaces the hash and resets both the
     * expiry and the creation time, so the earlier hash is gone.
     */
    public void saveVerificationCode(UUID uuid, String codeHash, long expiresAt, long now) {
        String sql = """
            INSERT INTO link_requests (uuid, code_hash, expires_at, created_at)
            VALUES (?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                code_hash = excluded.code_hash,
                expires_at = excluded.expires_at,
                created_at = excluded.created_at
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, codeHash);
            statement.setLong(3, expiresAt);
            statement.setLong(4, now);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to save verification code", exception);
        }
    }

    /**
     * Returns the stored request whether or not expires_at has passed, leaving the time check to
     * the caller.
     */
    public Optional<VerificationRequest> findVerification(UUID uuid) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM link_requests WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(new VerificationRequest(
                    UUID.fromString(resultSet.getString("uuid")),
                    resultSet.getString("code_hash"),
                    resultSet.getLong("expires_at"),
                    resultSet.getLong("created_at")
                ));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load verification request", exception);
        }
    }

    /**
     * Deleting a uuid that has no request removes nothing and raises no error.
     */
    public void deleteVerification(UUID uuid) {
        delete("DELETE FROM link_requests WHERE uuid = ?", uuid.toString());
    }

    /**
     * Keeps one challenge per Discord id, so a new save overwrites the answer hash and expiry of
     * any earlier one. Unlike link codes, no creation time is stored.
     */
    public void saveCaptcha(String discordId, String answerHash, long expiresAt) {
        String sql = """
            INSERT INTO captcha_challenges (discord_id, answer_hash, expires_at)
            VALUES (?, ?, ?)
            ON CONFLICT(discord_id) DO UPDATE SET
                answer_hash = excluded.answer_hash,
                expires_at = excluded.expires_at
            """;
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, discordId);
            statement.setString(2, answerHash);
            statement.setLong(3, expiresAt);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to save captcha", exception);
        }
    }

    /**
     * Like findVerification, this does not check expires_at.
     */
    public Optional<CaptchaChallenge> findCaptcha(String discordId) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM captcha_challenges WHERE discord_id = ?")) {
            statement.setString(1, discordId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(new CaptchaChallenge(
                    resultSet.getString("discord_id"),
                    resultSet.getString("answer_hash"),
                    resultSet.getLong("expires_at")
                ));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load captcha", exception);
        }
    }

    public void deleteCaptcha(String discordId) {
        delete("DELETE FROM captcha_challenges WHERE discord_id = ?", discordId);
    }

    /**
     * Binds value to the single placeholder and runs sql. Both delete methods use it, so its error
     * message has to cover either table.
     */
    private void delete(String sql, String value) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to delete verification state", exception);
        }
    }
}
