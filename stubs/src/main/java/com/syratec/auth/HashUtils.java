/*
 * Stand-in for the in-house auth library (com.syratec.auth), which was never shipped with these
 * parts: checks a secret against its stored hash. A stored hash is
 * "<iterations>:<Base64 salt>:<Base64 hash>", the hash being PBKDF2WithHmacSHA256 of the secret
 * with that salt and iteration count, as long as the stored hash. A malformed stored hash throws
 * IllegalArgumentException.
 */
package com.syratec.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class HashUtils {

    private HashUtils() {
    }

    public static boolean verifyPassword(String storedHash, String password) throws GeneralSecurityException {
        String[] parts = storedHash.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a stored hash");
        }
        int iterations = Integer.parseInt(parts[0]);
        byte[] salt = Base64.getDecoder().decode(parts[1]);
        byte[] expected = Base64.getDecoder().decode(parts[2]);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, expected.length * 8);
        byte[] actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return MessageDigest.isEqual(expected, actual);
    }
}
