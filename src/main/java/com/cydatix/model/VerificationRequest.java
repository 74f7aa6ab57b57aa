/*
 * Immutable pending verification for a player UUID: a stored code hash plus creation and expiry
 * times.
 */
package com.cydatix.model;

import java.util.UUID;

public record VerificationRequest(UUID uuid, String codeHash, long expiresAt, long createdAt) {
}
