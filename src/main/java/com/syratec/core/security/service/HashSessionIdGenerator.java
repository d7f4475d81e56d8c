package com.syratec.core.security.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the session id that may be shown in logs and to clients from the secret token id: the
 * SHA-256 hash of the token id, in lower-case hex. The token id cannot be recovered from it.
 */
public final class HashSessionIdGenerator {

	private HashSessionIdGenerator() {
	}

	public static String computeSessionId(final String tokenId) {
		try {
			final byte[] hash = MessageDigest.getInstance("SHA-256").digest(tokenId.getBytes(StandardCharsets.UTF_8));
			final StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
