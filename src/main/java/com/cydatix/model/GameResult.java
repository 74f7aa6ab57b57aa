/*
 * Outcome of an economy action: accepted flag, won flag, stake, gross payout and a player-facing
 * message.
 */
package com.cydatix.model;

public record GameResult(boolean success, boolean won, double stake, double payout, String message) {
}
