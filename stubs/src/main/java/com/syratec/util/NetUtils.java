/*
 * Stand-in for the in-house utility library (com.syratec.util), which was never shipped with
 * these parts: IPv4 addresses as unsigned 32-bit numbers (1.2.3.4 = 0x01020304).
 */
package com.syratec.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * Throws IllegalArgumentException for an address that is not IPv4.
     */
    public static long toLong(InetAddress address) {
        if (!(address instanceof Inet4Address)) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long result = 0;
        for (byte b : address.getAddress()) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public static InetAddress toIPAddress(long address) throws UnknownHostException {
        return InetAddress.getByAddress(new byte[] {
                (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address });
    }
}
