/*
 * Immutable audit event: player, Discord ID, event type, details, connection info, timestamp and
 * staff name.
 */
package com.cydatix.model;

public record AuditLogEntry(
        long id,
        String uuid,
        String username,
        String discordId,
        String eventType,
        String details,
        String ip,
        String clientBrand,
        boolean bedrock,
        long createdAt,
        String staffName) {
}
