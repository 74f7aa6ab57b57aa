package com.cydatix.service;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 hashes, stored as "salt:hash" in Base64. Each hash gets a fresh random salt, so
 * the same secret hashed twice gives two different strings that both match it.
 */
public final class PasswordService {

    private static final int ITERATIONS = 10_000;
    private static final int KEY_BITS = 256;

    private final SecureRandom secureRandom = new SecureRandom();

    public String hash(final String rawSecret) {
        final byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        final Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(derive(rawSecret, salt));
    }

    /**
     * A null secret, or a stored value not in the "salt:hash" form, never matches.
     */
    public boolean matches(final String rawSecret, final String storedHash) {
        if (rawSecret == null || storedHash == null || storedHash.indexOf(':') < 0) {
            return false;
        }
        final String[] parts = storedHash.split(":", 2);
        try {
            final Base64.Decoder decoder = Base64.getDecoder();
            return MessageDigest.isEqual(decoder.decode(parts[1]), derive(rawSecret, decoder.decode(parts[0])));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private byte[] derive(final String rawSecret, final byte[] salt) {
        try {
            final PBEKeySpec spec = new PBEKeySpec(rawSecret.toCharArray(), salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("PBKDF2 is not available", exception);
        }
    }
}
