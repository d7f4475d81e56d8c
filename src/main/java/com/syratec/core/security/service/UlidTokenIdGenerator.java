/*
 * Produces token ids as UUID strings built from a ULID timed by the injected clock; the
 * package-private constructor lets tests fix that clock.
 */
package com.syratec.core.security.service;

import com.github.f4b6a3.ulid.Ulid;
import com.github.f4b6a3.ulid.UlidCreator;
import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.util.UUID;

public class UlidTokenIdGenerator implements ITokenIdGenerator {
    private final Clock clock;

    @VisibleForTesting
    UlidTokenIdGenerator(Clock clock) {
        this.clock = clock;
    }

    public UlidTokenIdGenerator() {
        this(Clock.systemUTC());
    }

    @Override
    public String generateTokenId(String userName) {
        Ulid ulid = UlidCreator.getUlid(clock.millis()).toRfc4122();
        // overwrite the UUID version nibble with 0xA
        long msb = (ulid.getMostSignificantBits() & (~0x0000F000)) | 0x0000A000;
        // The int mask ~0x0000F000 sign-extends to a long, so only bits 12 to 15 of the high half
        // are cleared before 0xA is set.
        UUID uuid = new UUID(msb, ulid.getLeastSignificantBits());
        return uuid.toString();
    }
}
