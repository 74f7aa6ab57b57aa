/*
 * Immutable link between a player UUID and a Discord ID, with link time and gmail.
 */
package com.cydatix.model;

import java.util.UUID;

public record LinkRecord(UUID uuid, String discordId, long linkedAt, String gmail) {
}
