/*
 * Immutable punishment entry: target, type, reason, staff, evidence, creation and expiry times,
 * active flag and appeal note.
 */
package com.cydatix.model;

public record PunishmentRecord(long id, String uuid, String username, String type, String reason, String staffName, String evidence, long createdAt,
		long expiresAt, boolean active, String appealNote) {
}
