/*
 * Immutable pending captcha for a Discord ID, holding an answer hash and an expiry time.
 */
package com.cydatix.model;

public record CaptchaChallenge(String discordId, String answerHash, long expiresAt) {
}
