package com.syratec.core.security.service;

import java.util.UUID;

/**
 * Legacy token id generator: a random UUID; userName plays no part.
 */
public class UUIDTokenIdGenerator implements ITokenIdGenerator {

	@Override
	public String generateTokenId(String userName) {
		return UUID.randomUUID().toString();
	}
}
