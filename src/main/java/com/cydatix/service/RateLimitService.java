/*
 * Counts failed attempts per key in a concurrent map and derives a timed lockout from them. state
 * creates a zeroed entry for an unseen key, and a success or clear removes the key.
 */
package com.cydatix.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RateLimitService {

    private final Map<String, AttemptState> attempts = new ConcurrentHashMap<>();

    public AttemptState state(final String key) {
        return attempts.computeIfAbsent(key, ignored -> new AttemptState(0, 0L, 0L));
    }

    public void clear(final String key) {
        attempts.remove(key);
    }

    public record AttemptState(int failures, long lastAttemptAt, long lockedUntil) {
        public boolean isLocked(final long now) {
            return lockedUntil > now;
        }
    }

    public void recordFailure(final String key, final int maxAttempts, final int cooldownSeconds, final int lockoutSeconds) {
        final long now = System.currentTimeMillis();
        final AttemptState current = state(key);
        // A gap longer than the cooldown restarts the count at 1. With max 5, cooldown 60 and
        // lockout 300, a fifth failure within 60 s of the one before it locks the key for 300000
        // ms.
        final int nextFailures = current.lastAttemptAt() + (cooldownSeconds * 1000L) < now ? 1 : current.failures() + 1;
        final long lockedUntil = nextFailures >= maxAttempts ? now + (lockoutSeconds * 1000L) : 0L;
        attempts.put(key, new AttemptState(nextFailures, now, lockedUntil));
    }

    public void recordSuccess(final String key) {
        clear(key);
    }
}
