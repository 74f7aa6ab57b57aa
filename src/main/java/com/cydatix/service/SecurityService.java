/*
 * Gathers the secrets and login checks used by other services. Codes and tokens are drawn from a
 * SecureRandom, and a simple addition captcha is generated here. Hashing and matching are
 * delegated to PasswordService. Lockouts are delegated to RateLimitService, using limits read from
 * the config.
 */
package com.cydatix.service;

import com.cydatix.config.CydaTixConfig;

import java.security.SecureRandom;

public final class SecurityService {

    /**
     * The alphabet has 32 characters, so each token character is one uniform draw from
     * nextInt(32).
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final CydaTixConfig config;
    private final PasswordService passwordService;
    private final RateLimitService rateLimitService;
    private final SecureRandom secureRandom = new SecureRandom();

    public SecurityService(
        final CydaTixConfig config,
        final PasswordService passwordService,
        final RateLimitService rateLimitService
    ) {
        this.config = config;
        this.passwordService = passwordService;
        this.rateLimitService = rateLimitService;
    }

    public String generateVerificationCode() {
        return randomToken(config.codeLength());
    }

    public String generateSessionToken() {
        return randomToken(32);
    }

    public CaptchaQuestion generateCaptchaQuestion() {
        // nextInt(7) gives 0 to 6, so each operand is 2 to 8 and the answer ranges from 4 to 16,
        // stored as decimal text.
        final int left = secureRandom.nextInt(7) + 2;
        final int right = secureRandom.nextInt(7) + 2;
        return new CaptchaQuestion("What is " + left + " + " + right + "?", Integer.toString(left + right));
    }

    public boolean verifyPassword(final String rawPassword, final String storedHash) {
        return passwordService.matches(rawPassword, storedHash);
    }

    public String hashSecret(final String rawSecret) {
        return passwordService.hash(rawSecret);
    }

    /**
     * Reading the state creates an empty entry for an unseen key, and that entry is not locked.
     */
    public boolean isRateLimited(final String key) {
        return rateLimitService.state(key).isLocked(System.currentTimeMillis());
    }

    public void recordFailure(final String key) {
        rateLimitService.recordFailure(key, config.maxLoginAttempts(), config.loginCooldownSeconds(), config.lockoutSeconds());
    }

    public void recordSuccess(final String key) {
        rateLimitService.recordSuccess(key);
    }

    public int remainingLockSeconds(final String key) {
        final long now = System.currentTimeMillis();
        final long lockedUntil = rateLimitService.state(key).lockedUntil();
        if (lockedUntil <= now) {
            return 0;
        }
        // The result is whole seconds, rounded down: 2500 ms left reports 2, and anything under
        // one second reports 0 even though the key is still locked.
        return (int) ((lockedUntil - now) / 1000L);
    }

    private String randomToken(final int length) {
        final StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            builder.append(CODE_ALPHABET.charAt(secureRandom.nextInt(CODE_ALPHABET.length())));
        }
        return builder.toString();
    }

    public record CaptchaQuestion(String question, String answer) {
    }
}
